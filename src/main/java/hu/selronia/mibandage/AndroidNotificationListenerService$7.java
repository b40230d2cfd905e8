/*
 * Maps each NotificationReminder.Frequency constant's ordinal to a fixed case number (ONCE 1,
 * BY_APP 2, BY_NOTIFICATION 3), so code can switch on an int instead of on the enum.
 */
package hu.selronia.mibandage;

import unnamed.NotificationReminder;

final class AndroidNotificationListenerService$7
{
    /**
     * Sized by the enum's constant count, so every ordinal has a slot, and any slot left unset
     * reads as 0.
     */
    static final int[] $SwitchMap$unnamed$NotificationReminder$Frequency = new int[NotificationReminder.Frequency.values().length];

    static
    {
        try
        {
            // A NoSuchFieldError here is swallowed and its slot stays 0, so the table still builds
            // if the enum at runtime lacks this constant.
            $SwitchMap$unnamed$NotificationReminder$Frequency[NotificationReminder.Frequency.ONCE.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$unnamed$NotificationReminder$Frequency[NotificationReminder.Frequency.BY_APP.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$unnamed$NotificationReminder$Frequency[NotificationReminder.Frequency.BY_NOTIFICATION.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
