package cz.dorvezo.softphone.settings;

/**
 * Account management for business accounts
 */
public class BusinessAccountManagement extends AccountManagement
{
}
