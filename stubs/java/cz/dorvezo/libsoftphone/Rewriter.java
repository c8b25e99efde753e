// Stand-in for the vendor's VoIP engine SDK (not available here): applies number-rewriting rules.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.XML;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.libsoftphone.data.Network;

final class Rewriter {

	static Instance.NumberRewriting.Result rewrite(XML rules, String number) {
		Instance.NumberRewriting.Result result = new Instance.NumberRewriting.Result();
		result.number = number;
		apply(rules, result);
		return result;
	}

	static String shouldOverrideDialAction(XML rules, String number) {
		Instance.NumberRewriting.Result result = new Instance.NumberRewriting.Result();
		result.number = number;
		return apply(rules, result);
	}

	// The first rule whose conditions all hold applies its actions in order; with "try others" (4)
	// the following rules are tried on the new number. Returns the dial action override (8), or null.
	private static String apply(XML rules, Instance.NumberRewriting.Result result) {
		String dialAction = null;
		if (rules == null || result.number == null)
			return null;
		NRewriting rewriting = new NRewriting(rules);
		for (int i = 0; i < rewriting.getRuleCount(); i++) {
			Rule rule = rewriting.getRuleAt(i);
			int prefix = match(rule, result.number);
			if (prefix < 0)
				continue;
			boolean tryOthers = false;
			for (RuleAction action : rule.getActions()) {
				String param = action.getParam() == null ? "" : action.getParam();
				switch (action.getType()) {
				case 1: // replace the matched prefix
					result.number = param + result.number.substring(prefix);
					break;
				case 2:
					result.number = param + result.number;
					break;
				case 3:
					result.number += param;
					break;
				case 4:
					tryOthers = true;
					break;
				case 6:
					result.overrideDialOutAccount = true;
					break;
				case 8:
					if (dialAction == null)
						dialAction = param;
					break;
				}
			}
			if (!tryOthers)
				break;
		}
		return dialAction;
	}

	// -1 if a condition fails, else the length of the prefix matched by "starts with" or "equals"
	private static int match(Rule rule, String number) {
		int prefix = 0;
		for (RuleCondition condition : rule.getConditions()) {
			String param = condition.getParam() == null ? "" : condition.getParam();
			boolean holds;
			switch (condition.getType()) {
			case 1:
				holds = number.startsWith(param);
				prefix = param.length();
				break;
			case 2:
				holds = !number.startsWith(param);
				break;
			case 3:
				holds = number.equals(param);
				prefix = param.length();
				break;
			case 4:
			case 5:
			case 6:
				int compare;
				try {
					compare = Integer.signum(number.length() - Integer.parseInt(param));
				} catch (NumberFormatException e) {
					return -1;
				}
				holds = compare == (condition.getType() == 4 ? 0 : condition.getType() == 5 ? -1 : 1);
				break;
			case 7: // "wifi" or "3g", as the rule editor stores the network type
				Network network = Instance.System.getCurrentNetworkType();
				holds = param.equalsIgnoreCase(network.name()) || network == Network.ThreeG && param.equals("3g");
				break;
			default:
				holds = false;
			}
			if (!holds)
				return -1;
		}
		return prefix;
	}
}
