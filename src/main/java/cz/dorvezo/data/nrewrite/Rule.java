package cz.dorvezo.data.nrewrite;

import java.util.ArrayList;
import java.util.List;

/**
 * Number rewriting rule: when all its conditions hold, its actions apply in order.
 */
public class Rule {
	private final List<RuleCondition> mConditions = new ArrayList<RuleCondition>();
	private final List<RuleAction> mActions = new ArrayList<RuleAction>();

	public List<RuleCondition> getConditions() {
		return mConditions;
	}

	public List<RuleAction> getActions() {
		return mActions;
	}
}
