/*
 * Plain data holder for one printed bill: opening and closing bitmaps, store details, identifiers
 * and purchase time, a goods list, and money and points figures kept as strings. It has no logic;
 * callers fill its public fields.
 */
package zkc5501.sdk.print.printer.entity;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class SupermakerBill {
	//起始位图
	public Bitmap start_bitmap;
	//超市名称
	public String supermaker_name;
	public String supermaker_address;
	public String supermaker_call;
	//系列号
	public String serial_number;
	//vip会员卡号
	public String vip_number;
	//消费时间
	public String purchase_time;
	/**
	 * Starts as an empty list, so callers can add GoodsInfo entries without creating it first.
	 */
	public ArrayList<GoodsInfo> goosInfos=new ArrayList<GoodsInfo>();
	//总金额
	public String total_amount;
	//优惠金额
	public String favorable_cash;
	//代金卷
	public String receipt_cash;
	//应付金额
	public String total_cash;
	//实付金额
	public String recived_cash;
	//找零
	public String odd_change;
	//增加积分
	public String add_integral;
	//当前积分
	public String current_integral;
	//结束位图
	public Bitmap end_bitmap;
}
