package zkc5501.sdk.print.language;

/**
 * Holds a language's name, its description and its numeric code.
 */
public class LanguageModel {
	//语言的名称
	public String language;
	//描述
	public String description;
	//语言码
	public int code;
}
