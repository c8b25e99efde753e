/*
 * Holds an ordered list of number rewriting rules and converts it to and from an XML tree. The
 * constructor reads each child of the root as a rule and each grandchild as a condition or action.
 * getRules writes them back in the same order.
 */
package cz.dorvezo.data.nrewrite;

import cz.dorvezo.ali.XML;

import java.util.ArrayList;
import java.util.List;

/**
 * Number rewriting rules, stored as
 * &lt;rewriting&gt;&lt;rule&gt;&lt;condition type="1" param="00"/&gt;&lt;action type="1" param="+"/&gt;&lt;/rule&gt;&lt;/rewriting&gt;
 */
public class NRewriting {
	private final List<Rule> mRules = new ArrayList<Rule>();

	/**
	 * @param rules rules tree, null for no rules
	 */
	public NRewriting(XML rules) {
		if (rules == null)
			return;
		// Element names are not checked here; any child of the root counts as a rule.
		for (XML ruleXml : rules.getChildren()) {
			Rule rule = new Rule();
			for (XML item : ruleXml.getChildren()) {
				// A missing or non-numeric type attribute throws NumberFormatException and aborts
				// construction.
				int type = Integer.parseInt(item.getAttribute("type"));
				// Any item not named condition is taken as an action.
				if (item.getName().equals("condition")) {
					RuleCondition condition = new RuleCondition();
					condition.setType(type);
					condition.setParam(item.getAttribute("param"));
					rule.getConditions().add(condition);
				} else {
					RuleAction action = new RuleAction();
					action.setType(type);
					action.setParam(item.getAttribute("param"));
					rule.getActions().add(action);
				}
			}
			mRules.add(rule);
		}
	}

	public NRewriting(String rulesXml) {
		// Text that fails to parse gives null, and with it an empty rule list.
		this(XML.parse(rulesXml));
	}

	public Rule getRuleAt(int index) {
		return mRules.get(index);
	}

	public int getRuleCount() {
		return mRules.size();
	}

	public void removeRuleAt(int index) {
		mRules.remove(index);
	}

	public void addRule(Rule rule) {
		mRules.add(rule);
	}

	/**
	 * @return whether a rule overrides the dial-out account
	 */
	public boolean isOverrideDial() {
		for (Rule rule : mRules)
			for (RuleAction action : rule.getActions())
				if (action.getType() == 6)
					return true;
		return false;
	}

	public XML getRules() {
		XML rules = new XML("rewriting");
		for (Rule rule : mRules) {
			XML ruleXml = rules.createChild("rule");
			for (RuleCondition condition : rule.getConditions())
				addItem(ruleXml, "condition", condition.getType(), condition.getParam());
			for (RuleAction action : rule.getActions())
				addItem(ruleXml, "action", action.getType(), action.getParam());
		}
		return rules;
	}

	private static void addItem(XML rule, String name, int type, String param) {
		XML item = rule.createChild(name);
		item.setAttribute("type", String.valueOf(type));
		// A null param is left out of the XML and reads back as null, since getAttribute returns
		// null for a missing attribute.
		if (param != null)
			item.setAttribute("param", param);
	}
}
