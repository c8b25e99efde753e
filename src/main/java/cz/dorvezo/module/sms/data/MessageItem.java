/*
 * Pairs an SMS.Message with a recipient number string; both start as null and are set through the
 * setters.
 */
package cz.dorvezo.module.sms.data;

import cz.dorvezo.libsoftphone.data.SMS;

/**
 * Wrapping class for SMS.Message. Supports clone message and store number recipient
 */
public class MessageItem {

	/** Sms message */
	private SMS.Message mMessage = null;
	/** Number recipient */
	private String mNumber = null;
	
	public MessageItem(){
	}

	public SMS.Message getMessage() {
		return mMessage;
	}

	public void setMessage(SMS.Message message) {
		this.mMessage = message;
	}
	
	/**
	 * Builds a new message by copying the account id, direction, text, sent date and each
	 * recipient in order; no other field of the source is copied.
	 */
	public static SMS.Message copyMessage(SMS.Message message){
		SMS.Message messageReturn = SMS.Message.create();
		
		messageReturn.setAccountId(message.getAccountId());
		messageReturn.setDirection(message.getDirection());
		messageReturn.setText(message.getText());
		messageReturn.setSentDate(message.getSentDate());
		for(int i = 0;i < message.getRecipientCount(); i++){
			messageReturn.addRecipient(message.getRecipient(i));
		}
		
		return messageReturn;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}
	

}
