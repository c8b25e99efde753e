package cz.dorvezo.data.nrewrite;

/**
 * Action of a number rewriting rule: 1 replace the matched prefix with, 2 prepend, 3 append,
 * 4 try the other rules, 6 override the dial-out account, 8 override the dial action.
 */
public class RuleAction {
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
