/*
 * Base for the row holders, carrying the call and account identifiers they share.
 */
package cz.dorvezo.module.dial.ui;

public class ViewCall
{
    public String callId;
    public String accountId;
}
