package cz.dorvezo.data.nrewrite;

/**
 * Condition of a number rewriting rule: 1 starts with, 2 does not start with, 3 equals,
 * 4 length equals, 5 shorter than, 6 longer than, 7 network type.
 */
public class RuleCondition {
	private int mType;
	private String mParam;

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getParam() {
		return mParam;
	}

	public void setParam(String param) {
		mParam = param;
	}
}
