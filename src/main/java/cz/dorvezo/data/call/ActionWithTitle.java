/*
 * Pairs an Action with a display title. toString returns the title, so a list adapter built on
 * these shows the title while the caller reads action().
 */
package cz.dorvezo.data.call;

public final class ActionWithTitle {
	private Action action;
	private String title;
	
	public static ActionWithTitle create(Action action,String title){
		return new ActionWithTitle(action,title);
	}
	
	
	public ActionWithTitle(Action action,String title){
		this.action = action;
		this.title = title;
	}
	public String toString(){
		return title;
	}
	
	public String title(){
		return title;
	}
	
	public Action action(){
		return action;
	}
}
