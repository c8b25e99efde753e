/*
 * Holds only public boolean flags, all false on construction; callers set and read them directly,
 * and the class has no logic or checks of its own.
 */
package cz.dorvezo.data.call;

public class CallStates {
	
	public boolean main;

	public boolean answer;

	public boolean answer_video;

	public boolean ignore;

	public boolean hangup;

	public boolean reject;

	public boolean transfer;

	public boolean hold;

	public boolean mute;

	public boolean speaker;

	public boolean volume;

	public boolean keypad;

	public boolean keypadButton;

	public boolean video;

	public boolean close;

	public boolean group;

	public boolean switchbutton;

	public boolean workspace;

	public boolean retry;

	public boolean record;

	public boolean forward;

}
