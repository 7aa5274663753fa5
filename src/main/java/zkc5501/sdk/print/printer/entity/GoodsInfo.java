package zkc5501.sdk.print.printer.entity;

/**
 * One goods line on a bill; every value is kept as a string.
 */
public class GoodsInfo {
	//商品名称
	public String goods_name;
	//商品金额
	public String goods_amount;
	//商品单价
	public String goods_unit_price;
	//商品数量
	public String goods_price;
}
