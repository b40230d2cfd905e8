package hu.selronia.mibandage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.ArrayMap;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import hu.selronia.mibandage.MiBandIntentService.AlertAction;
import unnamed.AlarmSettingsStore;
import unnamed.AppSettings;
import unnamed.DeviceModel;
import unnamed.DeviceNotification;
import unnamed.NotificationPackage;
import unnamed.NotificationStore;
import unnamed.PackageSet;

/**
 * This notification listener scans the active notifications on request and sends alerts for them
 * to the band through MiBandIntentService. It also answers state queries, clears notifications by
 * band id and schedules the reminder alarm.
 */
public final class AndroidNotificationListenerService extends NotificationListenerService
{
   /**
    * Static and volatile, so every thread and instance sees the latest value. The scan and query
    * actions use the listener only while this is true.
    */
   private static volatile boolean listenerConnected;
   private String            defaultSmsPackage;
   private SharedPreferences preferences;
   private Pattern           filterPattern;
   private Pattern           controlCharPattern;
   private Pattern           newlinePattern;
   private Pattern           multipleNewlinesPattern;
   /**
    * ConcurrentHashMap rejects null keys and values, so only non-null keys and values can be
    * stored in these maps.
    */
   private final Map<String, Set<String>>         activeNotificationKeys = new ConcurrentHashMap<>(32);
   private final Map<String, NotificationCounter> notificationCounters   = new ConcurrentHashMap<>(32);
   private long lastAlertTime = 0L;
   /**
    * bandIds maps a notification key to the id the band reports for it, and notificationAlerts
    * maps the key to the entry it was sent with. HAVE_NOTIF_CLEAR looks up both and removes the
    * key from both.
    */
   private final Map<String, Integer>            bandIds            = new ConcurrentHashMap<>(32);
   private final Map<String, DeviceNotification> notificationAlerts = new ConcurrentHashMap<>(32);

   /**
    * Holds a per-notification counter and time stamp. The counter starts at 0, and the time is in
    * epoch milliseconds, as toString shows through Date.
    */
   static final class NotificationCounter
   {
      private long lastNotificationTime;
      private int  counter;

      public NotificationCounter(long lastNotificationTime)
      {
         this.lastNotificationTime = lastNotificationTime;
         this.counter = 0;
      }

      @Override
      public final String toString()
      {
         return "NotificationCounterAndLastTime{counter=" + counter + ", lastNotificationTime=" +
                new Date(lastNotificationTime) + "}";
      }
   }

   /**
    * Records, per package, whether any active notification is a group summary and whether any is
    * not. Only the individual flag is read, to drop a summary while individual notifications of
    * the same package are showing.
    */
   static final class GroupSummaryState
   {
      private boolean groupSummary;
      private boolean individual;

      private GroupSummaryState()
      {
      }

      public final void setGroupSummary(boolean groupSummary)
      {
         this.groupSummary = groupSummary;
      }

      public final boolean getIndividual()
      {
         return individual;
      }

      public final void setIndividual(boolean individual)
      {
         this.individual = individual;
      }

      @Override
      public final String toString()
      {
         return "PackageHasGroupSummaryAndIndividual{groupSummary=" + groupSummary + ", individual=" + individual + "}";
      }
   }

   /**
    * A serializable record of one notification to send. Every caller in this class passes the
    * alert text as the first argument, so packageName holds that text. notificationId comes from
    * createSignature.
    */
   static final class NotificationEntry implements Serializable
   {
      private final String packageName;
      private final String notificationId;
      private final String key;

      public NotificationEntry(String packageName, StatusBarNotification statusBarNotification)
      {
         this.packageName = packageName;
         this.notificationId = AndroidNotificationListenerService.createSignature(statusBarNotification);
         // getKey exists from API 20. Below that, key stays null, so key lists may contain null.
         if (Build.VERSION.SDK_INT >= 20)
         {
            this.key = statusBarNotification.getKey();
            return;
         }
         this.key = null;
      }
   }

   /**
    * Runs the action of an intent. The scan actions turn the active notifications, or only
    * notification when it is not null, into MiBandIntentService intents. The other actions clear
    * notifications, answer a PendingIntent, schedule the reminder alarm or update the foreground
    * service.
    */
   private void handleIntent(Intent intent, StatusBarNotification notification)
   {
      // A string switch on a null action throws NullPointerException, so this check must come
      // first. A null intent ends here without doing anything.
      if (intent == null || intent.getAction() == null)
      {
         return;
      }
      String action = intent.getAction();
      switch (action)
      {
         case "android.bluetooth.device.action.ACL_CONNECTED":
         case "com.example.mibandage.action.HAVE_NOTIF_REPEAT":
         case "com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE":
         case "com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM":
         {
            AppSettings appSettings = MiBandageApp.getSettings();
            // With the app inactive, nothing is scanned and the reminder alarm is left as it is.
            if (!appSettings.isActive())
            {
               break;
            }
            DeviceModel deviceModel = AlarmSettingsStore.getDeviceModel(this.preferences);
            ArrayMap<String, Boolean> preferenceFlags = appSettings.getBooleanPreferences();
            // Each key must be present in the map. A missing one returns null, and the unboxing
            // throws NullPointerException.
            boolean appSettingsNoNotif = preferenceFlags.get("pref_connected_no_notif").booleanValue();
            boolean appSettingsNoNotifWakeLock = preferenceFlags.get("pref_connected_no_notif_wakelock").booleanValue();
            boolean appSettingsHaveNotif = preferenceFlags.get("pref_connected_have_notif").booleanValue();
            boolean appSettingsHaveNotifImmediate = preferenceFlags.get("pref_connected_have_notif_immediate").booleanValue();
            boolean appSettingsHaveNotifReminder = preferenceFlags.get("pref_connected_have_notif_reminder").booleanValue();
            boolean appSettingsHaveNotifWakelock = preferenceFlags.get("pref_connected_have_notif_wakelock").booleanValue();
            boolean appSettingsHaveNotifOngoing = preferenceFlags.get("pref_connected_have_notif_ongoing").booleanValue();
            boolean appSettingsHaveNotifDefaultApp = preferenceFlags.get("pref_connected_have_notif_default_app").booleanValue();
            boolean appSettingsCallMissed = preferenceFlags.get("pref_call_missed").booleanValue();
            boolean appSettingsCallMissedNet = preferenceFlags.get("pref_call_missed_net").booleanValue();
            boolean appSettingsHaveNotifScreenOff = preferenceFlags.get("pref_connected_have_notif_screen_off").booleanValue();
            String actionAlert = appSettings.getAlertAction();
            String alertModeValue = appSettings.getAlertMode();
            // parseInt throws NumberFormatException on a non-numeric mode. -1 and -2 select the
            // per-app and per-action modes below; any other value is the counter of a single app
            // alert.
            int alertMode = Integer.parseInt(alertModeValue);
            boolean appSettingsHaveNotifPreSignal = preferenceFlags.get("pref_connected_have_notif_pre_signal").booleanValue();
            String preSignalAction = appSettings.getPreSignalAction();
            int deviceTextLength = deviceModel.getMaxTextLength();
            // Devices with app alerts use the model's length; others use the user's setting.
            int maxTextLength = !deviceModel.supportsAppAlerts() ? appSettings.getMessageTextLength() : deviceTextLength;
            // All three collections are read before the store is closed, and only these in-memory
            // copies are used afterwards.
            NotificationStore notificationStore = new NotificationStore(this);
            ArrayMap notificationPackages = notificationStore.getPackageEntries();
            LongSparseArray notificationsAppAlerts = notificationStore.getNotificationEntries();
            LongSparseArray notificationsInNotification = notificationStore.getTextFilters();
            notificationStore.close();

            /* own notifications of the app are sent with this default entry */
            String ownAlertAction = deviceModel.supportsAppAlerts() ? AlertAction.ALERT_APP.name()
                                                                    : AlertAction.ALERT_MESSAGE_TEXT.name();
            // This is put under -1 so that ownNotificationPackage, whose entry id is -1, resolves
            // to it. A stored entry with id -1 would be replaced for this call.
            DeviceNotification ownDeviceNotification = new DeviceNotification("Mi Bandage", true, ownAlertAction, 100, 500, 2,
                  true, null, false, 100, 500, 2, null, false, false, true, true,
                  !deviceModel.supportsAppAlerts() ? 1 : 0, 0, true, true, true, false, false,
                  DeviceNotification.Mode.BY_NOTIFICATION, 0, false, true, true, false, true, true, false, "", "",
                  false, false, false, false);
            notificationsAppAlerts.put(-1L, ownDeviceNotification);
            NotificationPackage ownNotificationPackage = new NotificationPackage(-1L, getPackageName());
            Map<AlertAction, Integer> alertActionIntegerMap = new HashMap<>();
            List<String> notificationTexts = new ArrayList<>();
            Map<AlertAction, ArrayList<String>> alertVectorsHaveNotif = new HashMap<>();
            Map<NotificationPackage, ArrayList<NotificationEntry>> sentNotifications = new HashMap<>();
            Map<NotificationPackage, String> actualNotifications = new HashMap<>();
            // This stays null until a screen-off check needs it, and the last value is handed back
            // to isUserActive each time.
            Boolean userActive = null;
            if (listenerConnected)
            {
               Map<String, GroupSummaryState> packageHasGroupSummaryAndIndividualMap = new HashMap<>();
               StatusBarNotification[] activeSbns = null;
               try
               {
                  // The first pass covers every active notification, even when a single
                  // notification was passed in. This lets the group rule below see whether a
                  // summary's package also has individual notifications showing.
                  activeSbns = getActiveNotifications();
                  if (activeSbns != null && activeSbns.length > 0)
                  {
                     for (StatusBarNotification activeSbn : activeSbns)
                     {
                        String activeSbnPackageName = activeSbn.getPackageName();
                        GroupSummaryState groupSummaryState = packageHasGroupSummaryAndIndividualMap.get(activeSbnPackageName);
                        if (groupSummaryState == null)
                        {
                           groupSummaryState = new GroupSummaryState();
                           packageHasGroupSummaryAndIndividualMap.put(activeSbnPackageName, groupSummaryState);
                        }
                        /* 0x200: group summary flag */
                        if ((activeSbn.getNotification().flags & 0x200) > 0)
                        {
                           groupSummaryState.setGroupSummary(true);
                        }
                        else
                        {
                           groupSummaryState.setIndividual(true);
                        }
                     }
                  }
               }
               catch (SecurityException e)
               {
                  // Only a full scan, with no single notification given, shows the toast. When a
                  // notification was given, that one is still evaluated below.
                  if (notification == null)
                  {
                     new Handler(getApplicationContext().getMainLooper()).post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           int resourceId = Build.VERSION.SDK_INT < 22 ? 2131820795 : 2131820794;
                           Toast.makeText(AndroidNotificationListenerService.this.getApplicationContext(),
                                          AndroidNotificationListenerService.this.getString(resourceId), Toast.LENGTH_LONG).show();
                        }
                     });
                  }
                  Log.e("MiBandage", "handleIntent: ", e);
               }
               catch (Exception e)
               {
                  Log.e("MiBandage", "handleIntent: ", e);
               }
               // A given notification replaces the list, so only it is evaluated, while the group
               // state above still reflects everything showing.
               if (notification != null)
               {
                  activeSbns = new StatusBarNotification[]{notification};
               }
               if (activeSbns != null && activeSbns.length > 0)
               {
                  for (StatusBarNotification sbn : activeSbns)
                  {
                     String packageName = sbn.getPackageName();
                     // category needs API 21 and getGroup needs API 20. On older devices both stay
                     // null, which the package rules below read as having no category or group.
                     String notificationCategory = Build.VERSION.SDK_INT >= 21 ? sbn.getNotification().category : null;
                     String notificationGroup = Build.VERSION.SDK_INT >= 20 ? sbn.getNotification().getGroup() : null;
                     boolean groupSummary = (sbn.getNotification().flags & 0x200) > 0;
                     Bundle extras = sbn.getNotification().extras;

                     /* ongoing notifications of these apps are skipped */
                     if (((packageName.equals("com.facebook.orca") || packageName.equals("com.facebook.mlite")) && sbn.isOngoing())
                         || (packageName.equals("com.zing.zalo") && sbn.isOngoing() && notificationGroup == null &&
                             notificationCategory == null && sbn.getNotification().tickerText != null &&
                             sbn.getNotification().actions == null)
                         || (packageName.equals("com.whatsapp") && sbn.isOngoing() && sbn.getNotification().tickerText == null &&
                             notificationGroup == null && notificationCategory == null && sbn.getNotification().actions == null))
                     {
                        continue;
                     }
                     /* empty e-mail notifications are skipped */
                     if ((packageName.equals("com.android.email") || packageName.equals("com.google.android.gm") ||
                          packageName.equals("com.google.android.apps.inbox")) &&
                         sbn.getNotification().tickerText == null && sbn.getNotification().actions == null &&
                         extras != null && extras.get("android.title") == null && extras.get("android.text") == null)
                     {
                        continue;
                     }

                     /* missed calls of net apps are handled below, without the package entries */
                     boolean missedCall = appSettingsCallMissedNet && (
                           (packageName.equals("com.viber.voip") && "missed_call".equals(sbn.getTag()))
                           || (packageName.equals("com.facebook.orca") && !sbn.isOngoing() && sbn.getTag() != null &&
                               !sbn.getTag().startsWith("ONE_TO_ONE") && !"msg".equals(notificationCategory))
                           || (packageName.equals("com.skype.raider") && sbn.getNotification().actions != null &&
                               sbn.getNotification().actions.length == 1 &&
                               (notificationGroup == null || notificationGroup.equals("MissedCallCategoryIdentifier") &&
                                                             !notificationGroup.equals("CHAT_MESSAGE")))
                           || ((packageName.equals("jp.naver.line.android") || packageName.equals("com.linecorp.linelite")) &&
                               notificationGroup == null && sbn.getNotification().actions != null)
                           || (packageName.equals("com.whatsapp") && !sbn.isOngoing() && "call".equals(notificationCategory) &&
                               sbn.getNotification().tickerText != null && notificationGroup == null)
                           || (packageName.equals("com.zing.zalo") && "zalo_notify_misscall".equals(notificationGroup) &&
                               "msg".equals(notificationCategory) && sbn.getNotification().actions != null &&
                               sbn.getNotification().actions.length == 2)
                           || (packageName.equals("com.google.android.talk") && notificationCategory == null &&
                               notificationGroup == null && sbn.getNotification().actions == null)
                           || (packageName.equals("com.google.android.apps.tachyon") && notificationCategory == null &&
                               "MISSED_CALL_NOTIFICATION_GROUP".equals(notificationGroup) &&
                               sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2));
                     // Missed calls, and packages without stored entries, fall through to the
                     // generic routing below.
                     if (!missedCall)
                     {
                        List packageEntries = (List) notificationPackages.get(packageName);
                        if (packageEntries != null && !packageEntries.isEmpty())
                        {
                           // This is cleared for each notification, so stacking only compares
                           // entries kept for this notification.
                           actualNotifications.clear();
                           for (Object packageEntry : packageEntries)
                           {
                              NotificationPackage notificationPackage = (NotificationPackage) packageEntry;
                              // Every stored package entry is expected to resolve to an entry
                              // loaded above.
                              DeviceNotification deviceNotification = (DeviceNotification) notificationsAppAlerts.get(notificationPackage.getEntryId());
                              boolean sentState;
                              // && binds tighter than ||, so each action is paired with its own
                              // entry flag. The repeat action accepts an entry with any of the
                              // three flags.
                              if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") && deviceNotification.isConnecting()
                                  || action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE") && deviceNotification.isImmediate()
                                  || action.equals("com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM") && deviceNotification.isReminder()
                                  || action.equals("com.example.mibandage.action.HAVE_NOTIF_REPEAT") &&
                                     (deviceNotification.isConnecting() || deviceNotification.isImmediate() || deviceNotification.isReminder()))
                              {
                                 boolean screenOffOnly = deviceNotification.isScreenOffOnly();
                                 if (screenOffOnly)
                                 {
                                    userActive = isUserActive(userActive);
                                 }
                                 // userActive is non-null here whenever screenOffOnly is true,
                                 // because it was just set. When screenOffOnly is false, the ||
                                 // stops before the unboxing.
                                 sentState = !screenOffOnly || !userActive;
                              }
                              else
                              {
                                 sentState = false;
                              }
                              // An ongoing notification passes only entries that allow ongoing
                              // ones.
                              if (sentState && sbn.isOngoing() && !deviceNotification.isOngoing())
                              {
                                 sentState = false;
                              }
                              // Inactive entries are skipped before any text is read.
                              if (!sentState || !deviceNotification.isActive())
                              {
                                 continue;
                              }
                              // This stays null when the notification has no extras, yet sentState
                              // can remain true in that case. The stacking rules below still run
                              // for the entry; without text it is just not kept.
                              String alertVectorString = null;
                              if (extras != null)
                              {
                                 // Only the immediate-action rule of one package below reads this.
                                 boolean oncePerApp;
                                 switch (deviceNotification.getMode())
                                 {
                                    case ONCE:
                                    case BY_APP:
                                       oncePerApp = true;
                                       break;
                                    default:
                                       oncePerApp = false;
                                       break;
                                 }
                                 /* which of group summary and individual notifications are used per app */
                                 boolean rejected;
                                 // For this package, a notification without ticker text is
                                 // rejected.
                                 if (packageName.equals("com.android.mms"))
                                 {
                                    rejected = sbn.getNotification().tickerText == null;
                                 }
                                 else if (packageName.equals("com.viber.voip"))
                                 {
                                    // Group summaries of this package are always rejected.
                                    rejected = groupSummary;
                                 }
                                 else if (packageName.equals("com.whatsapp"))
                                 {
                                    // The immediate action keeps only individual notifications.
                                    // Other actions keep only summaries on devices with app
                                    // alerts, and only individual notifications on the rest.
                                    rejected = !(action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE")
                                                 ? !groupSummary
                                                 : deviceModel.supportsAppAlerts() ? groupSummary : !groupSummary);
                                 }
                                 else if (packageName.equals("org.telegram.messenger"))
                                 {
                                    // The immediate action keeps only summaries for ONCE and
                                    // BY_APP entries, and only individual notifications otherwise.
                                    // Every other action keeps only summaries.
                                    rejected = !(action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE")
                                                 ? oncePerApp ? groupSummary : !groupSummary
                                                 : groupSummary);
                                 }
                                 else if (packageName.equals("com.sonymobile.email"))
                                 {
                                    rejected = groupSummary;
                                 }
                                 else if (packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer"))
                                 {
                                    rejected = groupSummary;
                                 }
                                 else
                                 {
                                    // By default a summary is rejected only while the same package
                                    // also shows individual notifications, so a lone summary
                                    // passes.
                                    GroupSummaryState groupSummaryState = packageHasGroupSummaryAndIndividualMap.get(packageName);
                                    rejected = groupSummary && groupSummaryState != null && groupSummaryState.getIndividual();
                                 }
                                 if (!rejected)
                                 {
                                    String alertText;
                                    if (extras.get("android.title") != null)
                                    {
                                       // filterPattern matches in the title become spaces. A
                                       // missing title gives an empty string, so title and text
                                       // still split into two parts later.
                                       alertText = filterPattern.matcher(extras.get("android.title").toString()).replaceAll(" ").trim();
                                    }
                                    else
                                    {
                                       alertText = "";
                                    }
                                    // alertText always carries the title and is used for the
                                    // acceptance check. bodyText carries it only when the entry
                                    // enables the title, and it is what shouldNotify receives.
                                    String bodyText = deviceNotification.isTitleEnabled() ? alertText : "";
                                    // For the immediate action on these packages, the single text
                                    // is preferred over the big text and the text lines. Every
                                    // other case prefers the text lines, then the big text, then
                                    // the text. An empty big text counts as missing.
                                    if (action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE") &&
                                        (packageName.equals("com.android.messaging") || packageName.equals("com.android.mms") ||
                                         packageName.equals("com.google.android.apps.messaging") ||
                                         packageName.equals("com.facebook.orca") || packageName.equals("com.viber.voip") ||
                                         packageName.equals("com.zing.zalo")))
                                    {
                                       if (extras.get("android.text") != null)
                                       {
                                          // The marker joins title and body so the send loop can
                                          // split them into parts again. Title "T" and text "hi"
                                          // become "T@%TEXT_SEPARATOR%@hi". With no title the text
                                          // still follows the marker, which leaves an empty first
                                          // part.
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                       }
                                       else if (extras.get("android.bigText") != null &&
                                                !extras.get("android.bigText").toString().isEmpty())
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                       }
                                       else if (extras.get("android.textLines") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@";
                                          // Each line is followed by a space, and null lines are
                                          // skipped.
                                          for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                          {
                                             if (line != null)
                                             {
                                                alertText = alertText + line + " ";
                                             }
                                          }
                                       }
                                       if (deviceNotification.isTextEnabled())
                                       {
                                          if (extras.get("android.text") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                          }
                                          else if (extras.get("android.bigText") != null &&
                                                   !extras.get("android.bigText").toString().isEmpty())
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                          }
                                          else if (extras.get("android.textLines") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@";
                                             for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                             {
                                                // With app alerts each line ends with the device's
                                                // line separator; otherwise with a space.
                                                if (deviceModel.supportsAppAlerts())
                                                {
                                                   bodyText = bodyText + line + deviceModel.lineSeparator;
                                                }
                                                else
                                                {
                                                   bodyText = bodyText + line + " ";
                                                }
                                             }
                                          }
                                       }
                                    }
                                    else
                                    {
                                       if (extras.get("android.textLines") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@";
                                          for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                          {
                                             if (line != null)
                                             {
                                                alertText = alertText + line + " ";
                                             }
                                          }
                                       }
                                       else if (extras.get("android.bigText") != null &&
                                                !extras.get("android.bigText").toString().isEmpty())
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                       }
                                       else if (extras.get("android.text") != null)
                                       {
                                          alertText = alertText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                       }
                                       if (deviceNotification.isTextEnabled())
                                       {
                                          if (extras.get("android.textLines") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@";
                                             for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                             {
                                                if (deviceModel.supportsAppAlerts())
                                                {
                                                   bodyText = bodyText + line + deviceModel.lineSeparator;
                                                }
                                                else
                                                {
                                                   bodyText = bodyText + line + " ";
                                                }
                                             }
                                          }
                                          else if (extras.get("android.bigText") != null &&
                                                   !extras.get("android.bigText").toString().isEmpty())
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.bigText");
                                          }
                                          else if (extras.get("android.text") != null)
                                          {
                                             bodyText = bodyText + "@%TEXT_SEPARATOR%@" + extras.get("android.text");
                                          }
                                       }
                                    }
                                    // The combined title and text is cleaned again, because the
                                    // text part was appended unfiltered.
                                    String filteredText = filterPattern.matcher(alertText).replaceAll(" ").trim();
                                    String filteredBody;
                                    // Devices with app alerts keep line breaks. Control characters
                                    // turn into spaces, then multipleNewlinesPattern matches
                                    // become either the device separator directly or a single \n
                                    // that newlinePattern then maps. Other devices get the same
                                    // flattening to spaces as the title.
                                    if (deviceModel.supportsAppAlerts())
                                    {
                                       if (deviceModel.usesSimpleLineBreaks())
                                       {
                                          String cleaned = controlCharPattern.matcher(bodyText).replaceAll(" ");
                                          filteredBody = multipleNewlinesPattern.matcher(cleaned).replaceAll(deviceModel.lineSeparator).trim();
                                       }
                                       else
                                       {
                                          String cleaned = controlCharPattern.matcher(bodyText).replaceAll(" ");
                                          String lines = multipleNewlinesPattern.matcher(cleaned).replaceAll("\n");
                                          filteredBody = newlinePattern.matcher(lines).replaceAll(deviceModel.lineSeparator).trim();
                                       }
                                    }
                                    else
                                    {
                                       filteredBody = filterPattern.matcher(bodyText).replaceAll(" ").trim();
                                    }
                                    // A text failing isTextAccepted clears sentState, so the
                                    // cooldowns below are never checked. shouldNotify gets this
                                    // entry's text filters, which may be null when it has none.
                                    if (isTextAccepted(deviceNotification, filteredText))
                                    {
                                       alertVectorString = shouldNotify(filteredBody, deviceNotification,
                                                                        (List) notificationsInNotification.get(deviceNotification.getId()));
                                    }
                                    else
                                    {
                                       alertVectorString = null;
                                       sentState = false;
                                    }
                                 }
                                 else
                                 {
                                    sentState = false;
                                    alertVectorString = null;
                                 }
                                 // Cooldowns are checked last: ONCE per entry, BY_APP per package,
                                 // and BY_NOTIFICATION has none here.
                                 if (sentState)
                                 {
                                    switch (deviceNotification.getMode())
                                    {
                                       case ONCE:
                                          sentState = isIdCooldownElapsed(deviceNotification);
                                          break;
                                       case BY_APP:
                                          sentState = isPackageCooldownElapsed(packageName);
                                          break;
                                       default:
                                          break;
                                    }
                                 }
                              }
                              if (sentState)
                              {
                                 // An entry that is not stackable, or stacks by neither title nor
                                 // text, is dropped when an entry already kept for the same
                                 // package is stackable and this entry has a stack-by flag set.
                                 if (!deviceNotification.isStackable() ||
                                     !deviceNotification.isStackByTitle() && !deviceNotification.isStackByText())
                                 {
                                    boolean bundled = false;
                                    for (NotificationPackage sentNotificationPackage : actualNotifications.keySet())
                                    {
                                       if (!notificationPackage.getPackage().equals(sentNotificationPackage.getPackage()))
                                       {
                                          continue;
                                       }
                                       DeviceNotification sentDeviceNotification = (DeviceNotification) notificationsAppAlerts.get(sentNotificationPackage.getEntryId());
                                       if (sentDeviceNotification != null && sentDeviceNotification.isStackable() &&
                                           (deviceNotification.isStackByTitle() || deviceNotification.isStackByText()))
                                       {
                                          bundled = true;
                                          break;
                                       }
                                    }
                                    if (bundled)
                                    {
                                       continue;
                                    }
                                 }
                                 else
                                 {
                                    // A stackable entry with a stack-by flag removes earlier kept
                                    // entries of the same package whose entries are not stackable.
                                    // Removal goes through the iterator, because removing from the
                                    // key set while looping over it can throw
                                    // ConcurrentModificationException.
                                    Iterator<NotificationPackage> sentIterator = actualNotifications.keySet().iterator();
                                    while (sentIterator.hasNext())
                                    {
                                       NotificationPackage sentNotificationPackage = sentIterator.next();
                                       if (notificationPackage.getPackage().equals(sentNotificationPackage.getPackage()))
                                       {
                                          DeviceNotification sentDeviceNotification = (DeviceNotification) notificationsAppAlerts.get(sentNotificationPackage.getEntryId());
                                          if (sentDeviceNotification != null && (!sentDeviceNotification.isStackable() ||
                                                                                 !deviceNotification.isStackByTitle() &&
                                                                                 !deviceNotification.isStackByText()))
                                          {
                                             sentIterator.remove();
                                          }
                                       }
                                    }
                                 }
                                 // A null result from shouldNotify keeps the entry out even though
                                 // it passed every other test.
                                 if (alertVectorString != null)
                                 {
                                    actualNotifications.put(notificationPackage, alertVectorString);
                                 }
                              }
                           }
                           // Each kept entry becomes one NotificationEntry carrying its text and
                           // this notification's signature and key. The duplicate check runs only
                           // when the entry's interval is above 0.
                           for (NotificationPackage notificationPackage : actualNotifications.keySet())
                           {
                              String alertVectorString = actualNotifications.get(notificationPackage);
                              NotificationEntry notificationEntry = new NotificationEntry(alertVectorString, sbn);
                              DeviceNotification deviceNotification = (DeviceNotification) notificationsAppAlerts.get(notificationPackage.getEntryId());
                              if (deviceNotification.getDuplicateInterval() > 0 &&
                                  !isNewNotification(notificationEntry.notificationId, deviceNotification))
                              {
                                 continue;
                              }
                              ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                              if (notificationEntries == null)
                              {
                                 notificationEntries = new ArrayList<>();
                                 sentNotifications.put(notificationPackage, notificationEntries);
                              }
                              notificationEntries.add(notificationEntry);
                           }
                           // Once a package has stored entries, its notification never reaches the
                           // generic per-app counting below, even when every entry was skipped or
                           // rejected. A missed call of the listed packages is the only way past
                           // the stored entries.
                           continue;
                        }
                     }

                     /* notifications without package entries are counted per alert action */
                     if (!appSettingsHaveNotifOngoing && sbn.isOngoing() && !packageName.equals(getPackageName()) ||
                         !isRelevantNotification(sbn, packageName))
                     {
                        // A notification is skipped when it is ongoing, ongoing ones are off in
                        // the settings and it is not the app's own, or when it is not relevant.
                        // The app's own ongoing notifications pass the first test.
                        continue;
                     }
                     boolean sentState;
                     // Only the immediate action applies the per-package cooldown to counted
                     // notifications.
                     if (action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE"))
                     {
                        sentState = isPackageCooldownElapsed(packageName);
                     }
                     else
                     {
                        sentState = true;
                     }
                     if (sentState)
                     {
                        // This is the same summary rule as the default for stored entries.
                        GroupSummaryState groupSummaryState = packageHasGroupSummaryAndIndividualMap.get(packageName);
                        if (groupSummary && groupSummaryState != null && groupSummaryState.getIndividual())
                        {
                           sentState = false;
                        }
                     }
                     if (!sentState)
                     {
                        continue;
                     }
                     // This routes apps without stored entries. A missed call counts under the
                     // user's alert action when that action is not message text and either the
                     // device lacks app alerts or the action is a vibration; otherwise its text is
                     // queued for a text alert. Other notifications count under the app's own
                     // action, and devices with app alerts also note the package so its label can
                     // be shown.
                     if (packageName.equals("com.facebook.orca") || packageName.equals("com.facebook.mlite"))
                     {
                        // This is the same missed-call test as in missedCall above, and the two
                        // must be kept in step.
                        if (appSettingsCallMissedNet && !sbn.isOngoing() && sbn.getTag() != null &&
                            !sbn.getTag().startsWith("ONE_TO_ONE") && !"msg".equals(notificationCategory))
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.title") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                              }
                              else
                              {
                                 if (extras.get("android.text") != null)
                                 {
                                    notificationTexts.add(extras.get("android.text").toString());
                                 }
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (!sbn.isOngoing() && (notificationCategory != null || sbn.getNotification().actions == null))
                        {
                           // A non-ongoing message is counted only when it has a category or no
                           // actions.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_MESSENGER);
                           alertActionIntegerMap.put(AlertAction.ALERT_MESSENGER, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_MESSENGER);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_MESSENGER, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.skype.raider") || packageName.equals("com.microsoft.office.lync15"))
                     {
                        if (appSettingsCallMissedNet && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 1 &&
                            (notificationGroup == null || notificationGroup.equals("MissedCallCategoryIdentifier") &&
                                                          !notificationGroup.equals("CHAT_MESSAGE")))
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.title") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_SKYPE);
                           alertActionIntegerMap.put(AlertAction.ALERT_SKYPE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_SKYPE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_SKYPE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.viber.voip") || packageName.equals("com.viber.wink"))
                     {
                        if (appSettingsCallMissedNet && "missed_call".equals(sbn.getTag()))
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.title") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_VIBER);
                           alertActionIntegerMap.put(AlertAction.ALERT_VIBER, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_VIBER);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_VIBER, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.whatsapp"))
                     {
                        if (!appSettingsCallMissedNet || sbn.isOngoing() || !"call".equals(notificationCategory) ||
                            sbn.getNotification().tickerText == null || notificationGroup != null)
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_WHATSAPP);
                           alertActionIntegerMap.put(AlertAction.ALERT_WHATSAPP, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_WHATSAPP);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_WHATSAPP, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                     }
                     else if (packageName.equals("jp.naver.line.android") || packageName.equals("com.linecorp.linelite") ||
                              packageName.equals("com.linecorp.lineat.android") || packageName.equals("jp.naver.linecamera.android"))
                     {
                        if (appSettingsCallMissedNet && notificationGroup == null && sbn.getNotification().actions != null)
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 // Fixed missed-call phrases are removed from the text in this
                                 // order before it is queued. Each replace drops every occurrence.
                                 notificationTexts.add(extras.get("android.text").toString()
                                                             .replace("Missed call from ", "")
                                                             .replace(" :Perdida", "")
                                                             .replace(": \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d", "")
                                                             .replace(": Llamada perdida", "")
                                                             .replace(":Cevaps\u0131z", "")
                                                             .replace(" : Manqu\u00e9", "")
                                                             .replace(":Verpasst", ""));
                              }
                              else
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 if (textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_LINE);
                           alertActionIntegerMap.put(AlertAction.ALERT_LINE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_LINE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_LINE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (packageName.equals("com.tencent.mm"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_WECHAT);
                        alertActionIntegerMap.put(AlertAction.ALERT_WECHAT, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_WECHAT);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_WECHAT, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("org.telegram.messenger"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_TELEGRAM);
                        alertActionIntegerMap.put(AlertAction.ALERT_TELEGRAM, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_TELEGRAM);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_TELEGRAM, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.kakao.talk"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_KAKAOTALK);
                        alertActionIntegerMap.put(AlertAction.ALERT_KAKAOTALK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_KAKAOTALK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_KAKAOTALK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.vkontakte.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_VK);
                        alertActionIntegerMap.put(AlertAction.ALERT_VK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_VK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_VK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.lite") ||
                              packageName.equals("com.facebook.Mentions"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_FACEBOOK);
                        alertActionIntegerMap.put(AlertAction.ALERT_FACEBOOK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_FACEBOOK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_FACEBOOK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.twitter.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_TWITTER);
                        alertActionIntegerMap.put(AlertAction.ALERT_TWITTER, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_TWITTER);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_TWITTER, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.snapchat.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_SNAPCHAT);
                        alertActionIntegerMap.put(AlertAction.ALERT_SNAPCHAT, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_SNAPCHAT);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_SNAPCHAT, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.instagram.android"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_INSTAGRAM);
                        alertActionIntegerMap.put(AlertAction.ALERT_INSTAGRAM, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_INSTAGRAM);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_INSTAGRAM, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.immomo.momo"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_MOMO);
                        alertActionIntegerMap.put(AlertAction.ALERT_MOMO, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_MOMO);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_MOMO, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.taobao.qianniu"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_QIANNIU);
                        alertActionIntegerMap.put(AlertAction.ALERT_QIANNIU, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_QIANNIU);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_QIANNIU, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.tencent.mobileqq") || packageName.equals("com.tencent.mobileqqi") ||
                              packageName.equals("com.tencent.minihd.qq") || packageName.equals("com.tencent.qqlite"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_QQ);
                        alertActionIntegerMap.put(AlertAction.ALERT_QQ, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_QQ);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_QQ, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.sina.weibo"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_WEIBO);
                        alertActionIntegerMap.put(AlertAction.ALERT_WEIBO, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_WEIBO);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_WEIBO, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.eg.android.AlipayGphone"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_ALIPAY);
                        alertActionIntegerMap.put(AlertAction.ALERT_ALIPAY, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_ALIPAY);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_ALIPAY, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.qzone"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_QZONE);
                        alertActionIntegerMap.put(AlertAction.ALERT_QZONE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_QZONE);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_QZONE, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.alibaba.android.rimet"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_DINGTALK);
                        alertActionIntegerMap.put(AlertAction.ALERT_DINGTALK, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_DINGTALK);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_DINGTALK, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (packageName.equals("com.nianticlabs.pokemongo"))
                     {
                        Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_POKEMONGO);
                        alertActionIntegerMap.put(AlertAction.ALERT_POKEMONGO, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                        if (deviceModel.supportsAppAlerts())
                        {
                           ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_POKEMONGO);
                           if (alertVector == null)
                           {
                              alertVector = new ArrayList<>();
                              alertVectorsHaveNotif.put(AlertAction.ALERT_POKEMONGO, alertVector);
                           }
                           alertVector.add(packageName);
                        }
                     }
                     else if (!packageName.equals(getPackageName()))
                     {
                        // The app's own notifications skip this block. The branches are tried in
                        // order: the missed-call checks come before the catch-all message and
                        // e-mail rules, and the generic app alert comes last and never takes a
                        // call.
                        if (packageName.equals("com.zing.zalo") && "zalo_notify_misscall".equals(notificationGroup) &&
                            "msg".equals(notificationCategory) && sbn.getNotification().actions != null &&
                            sbn.getNotification().actions.length == 2)
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else if (textLines.length > 0)
                              {
                                 for (CharSequence textLine : textLines)
                                 {
                                    notificationTexts.add(textLine.toString());
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.google.android.apps.tachyon") && notificationCategory == null &&
                                 "MISSED_CALL_NOTIFICATION_GROUP".equals(notificationGroup) &&
                                 sbn.getNotification().actions != null && sbn.getNotification().actions.length == 2)
                        {
                           AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                           if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                               (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                              alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           }
                           else if (extras != null && extras.get("android.text") != null)
                           {
                              CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                              if (textLines == null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                              }
                              else if (textLines.length > 0)
                              {
                                 for (CharSequence textLine : textLines)
                                 {
                                    notificationTexts.add(textLine.toString());
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.google.android.talk"))
                        {
                           if (appSettingsCallMissedNet && notificationCategory == null && notificationGroup == null &&
                               sbn.getNotification().actions == null)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.title") != null)
                              {
                                 extras.get("android.textLines");
                                 notificationTexts.add(extras.get("android.title").toString());
                              }
                           }
                           else
                           {
                              Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_HANGOUTS);
                              alertActionIntegerMap.put(AlertAction.ALERT_HANGOUTS, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              if (deviceModel.supportsAppAlerts())
                              {
                                 ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_HANGOUTS);
                                 if (alertVector == null)
                                 {
                                    alertVector = new ArrayList<>();
                                    alertVectorsHaveNotif.put(AlertAction.ALERT_HANGOUTS, alertVector);
                                 }
                                 alertVector.add(packageName);
                              }
                           }
                        }
                        else if (packageName.equals("com.google.android.calendar") || packageName.equals("com.android.calendar"))
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_CALENDAR);
                           alertActionIntegerMap.put(AlertAction.ALERT_CALENDAR, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_CALENDAR);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_CALENDAR, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (packageName.equals("com.google.android.youtube") ||
                                 packageName.equals("com.google.android.youtube.tv") ||
                                 packageName.equals("com.google.android.youtube.googletv"))
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_YOUTUBE);
                           alertActionIntegerMap.put(AlertAction.ALERT_YOUTUBE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_YOUTUBE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_YOUTUBE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (packageName.equals("com.android.server.telecom"))
                        {
                           if (appSettingsCallMissed)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.title") != null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                                 if (textLines != null && textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.android.dialer") || packageName.equals("com.google.android.dialer"))
                        {
                           if (appSettingsCallMissed)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.text") != null)
                              {
                                 notificationTexts.add(extras.get("android.text").toString());
                                 CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                                 if (textLines != null && textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.android.contacts") && !sbn.isOngoing())
                        {
                           // Only non-ongoing notifications of this package are considered.
                           if (appSettingsCallMissed)
                           {
                              AlertAction alertActionEnum = AlertAction.valueOf(actionAlert);
                              if (alertActionEnum != AlertAction.ALERT_MESSAGE_TEXT &&
                                  (!deviceModel.supportsAppAlerts() || alertActionEnum == AlertAction.ALERT_VIBRATE ||
                                   alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED))
                              {
                                 Integer alertActionMapValue = alertActionIntegerMap.get(alertActionEnum);
                                 alertActionIntegerMap.put(alertActionEnum, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                              }
                              else if (extras != null && extras.get("android.title") != null)
                              {
                                 notificationTexts.add(extras.get("android.title").toString());
                                 CharSequence[] textLines = (CharSequence[]) extras.get("android.textLines");
                                 if (textLines != null && textLines.length > 0)
                                 {
                                    for (CharSequence textLine : textLines)
                                    {
                                       notificationTexts.add(textLine.toString());
                                    }
                                 }
                              }
                           }
                        }
                        else if (packageName.equals("com.android.messaging") || packageName.equals("com.android.mms") ||
                                 packageName.equals("com.google.android.apps.messaging") ||
                                 packageName.equals("com.samsung.android.messaging") ||
                                 packageName.equals(defaultSmsPackage) || "msg".equals(notificationCategory))
                        {
                           // defaultSmsPackage may be null, and equals with null is false; the
                           // category test still catches messages.
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_MESSAGE);
                           alertActionIntegerMap.put(AlertAction.ALERT_MESSAGE, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_MESSAGE);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_MESSAGE, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (packageName.equals("com.android.email") || packageName.equals("com.google.android.gm") ||
                                 packageName.equals("com.google.android.apps.inbox") || "email".equals(notificationCategory))
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_EMAIL);
                           alertActionIntegerMap.put(AlertAction.ALERT_EMAIL, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_EMAIL);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_EMAIL, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                        else if (!"call".equals(notificationCategory) && appSettingsHaveNotifDefaultApp)
                        {
                           Integer alertActionMapValue = alertActionIntegerMap.get(AlertAction.ALERT_APP);
                           alertActionIntegerMap.put(AlertAction.ALERT_APP, alertActionMapValue == null ? 1 : alertActionMapValue + 1);
                           if (deviceModel.supportsAppAlerts())
                           {
                              ArrayList<String> alertVector = alertVectorsHaveNotif.get(AlertAction.ALERT_APP);
                              if (alertVector == null)
                              {
                                 alertVector = new ArrayList<>();
                                 alertVectorsHaveNotif.put(AlertAction.ALERT_APP, alertVector);
                              }
                              alertVector.add(packageName);
                           }
                        }
                     }
                     else if (sbn.getTag() != null)
                     {
                        /* own notifications of the app */
                        if (sbn.getTag().equals("com.example.mibandage.action.DISCONNECTED_AGENT_CHECK"))
                        {
                           // The app's own notifications are picked by tag, and each goes into
                           // sentNotifications under the app's own entry. put replaces, so for one
                           // package key only the last own notification processed in this call
                           // stays. This one is never sent for the immediate action.
                           if (!action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE"))
                           {
                              String alertText;
                              if (deviceModel.supportsAppAlerts())
                              {
                                 alertText = getApplicationContext().getString(2131820635) + "@%TEXT_SEPARATOR%@";
                              }
                              else
                              {
                                 alertText = "";
                              }
                              if (extras.get("android.text") != null)
                              {
                                 alertText = alertText + extras.get("android.text");
                              }
                              else if (extras.get("android.bigText") != null &&
                                       !extras.get("android.bigText").toString().isEmpty())
                              {
                                 alertText = alertText + extras.get("android.bigText");
                              }
                              else if (extras.get("android.textLines") != null)
                              {
                                 for (CharSequence line : (CharSequence[]) extras.get("android.textLines"))
                                 {
                                    if (deviceModel.supportsAppAlerts())
                                    {
                                       alertText = alertText + line + deviceModel.lineSeparator;
                                    }
                                    else
                                    {
                                       alertText = alertText + line + " ";
                                    }
                                 }
                              }
                              NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                              ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                              notificationEntries.add(notificationEntry);
                              sentNotifications.put(ownNotificationPackage, notificationEntries);
                           }
                        }
                        else if (sbn.getTag().equals("com.example.mibandage.action.BATTERY_ALARM") && sbn.getId() == 9000)
                        {
                           // Both tag and id must match, and nothing is queued unless the battery
                           // alarm is enabled.
                           if (appSettings.isBatteryAlarmEnabled())
                           {
                              String alertText;
                              if (deviceModel.supportsAppAlerts())
                              {
                                 String titleText = getApplicationContext().getString(2131820635) + "@%TEXT_SEPARATOR%@";
                                 // The configured level is the format argument of the string.
                                 alertText = titleText + getApplicationContext().getString(2131820844,
                                                                                           Integer.valueOf(appSettings.getBatteryAlarmLevel()));
                              }
                              else
                              {
                                 alertText = getString(2131820844, Integer.valueOf(appSettings.getBatteryAlarmLevel()));
                              }
                              NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                              ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                              notificationEntries.add(notificationEntry);
                              sentNotifications.put(ownNotificationPackage, notificationEntries);
                           }
                        }
                        else if (!action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE") &&
                                 sbn.getTag().equals("com.example.mibandage.action.REMINDER") && sbn.getId() == 8996)
                        {
                           // The reminder notification is never sent for the immediate action, and
                           // both tag and id must match.
                           String alertText = deviceModel.supportsAppAlerts()
                                              ? extras.get("android.title").toString() + "@%TEXT_SEPARATOR%@" +
                                                extras.get("android.text").toString()
                                              : extras.get("android.title").toString();
                           NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                           ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                           notificationEntries.add(notificationEntry);
                           sentNotifications.put(ownNotificationPackage, notificationEntries);
                        }
                        else if (sbn.getTag().equals("CHANNEL_ID_NOTIFICATION_CALL"))
                        {
                           // The text comes before the title here, unlike the other own
                           // notifications.
                           String alertText = deviceModel.supportsAppAlerts()
                                              ? extras.get("android.text").toString() + "@%TEXT_SEPARATOR%@" +
                                                extras.get("android.title").toString()
                                              : extras.get("android.text").toString();
                           String callActionAlert = deviceModel.supportsAppAlerts() ? AlertAction.ALERT_CALL_MESSAGE.name()
                                                                                    : AlertAction.ALERT_MESSAGE_TEXT.name();
                           // A second default entry goes under -2 and uses the call-message action
                           // on devices with app alerts. It is put into this call's map each time
                           // such a notification is seen.
                           notificationsAppAlerts.put(-2L, new DeviceNotification("Mi Bandage", true, callActionAlert, 100, 500, 2,
                                 true, null, false, 100, 500, 2, null, false, false, true, true,
                                 !deviceModel.supportsAppAlerts() ? 1 : 0, 0, true, true, true, false, false,
                                 DeviceNotification.Mode.BY_NOTIFICATION, 0, false, true, true, false, true, true, false, "", "",
                                 false, false, false, false));
                           NotificationPackage callNotificationPackage = new NotificationPackage(-2L, getPackageName());
                           NotificationEntry notificationEntry = new NotificationEntry(alertText, sbn);
                           ArrayList<NotificationEntry> notificationEntries = new ArrayList<>(1);
                           notificationEntries.add(notificationEntry);
                           sentNotifications.put(callNotificationPackage, notificationEntries);
                        }
                     }
                  }
               }
               packageHasGroupSummaryAndIndividualMap.clear();
            }
            else
            {
               // Without a connected listener nothing is scanned and every collection stays empty,
               // so the no-notification path below runs.
               showToast();
            }

            // This uses the same pairing of action and flag as for stored entries, but with the
            // global settings. It gates only the counted per-action alerts.
            boolean highFiguredOutEnabled =
                  action.equals("android.bluetooth.device.action.ACL_CONNECTED") && appSettingsHaveNotif
                  || action.equals("com.example.mibandage.action.HAVE_NOTIF_IMMEDIATE") && appSettingsHaveNotifImmediate
                  || action.equals("com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM") && appSettingsHaveNotifReminder
                  || action.equals("com.example.mibandage.action.HAVE_NOTIF_REPEAT") &&
                     (appSettingsHaveNotif || appSettingsHaveNotifImmediate || appSettingsHaveNotifReminder);
            // Read as (counted alerts and enabled) or texts or stored-entry notifications. Texts
            // and stored entries are sent even when the global switches for this action are off.
            if (!alertActionIntegerMap.isEmpty() && highFiguredOutEnabled || !notificationTexts.isEmpty() ||
                !sentNotifications.isEmpty())
            {
               long currentTime = System.currentTimeMillis();
               boolean wakeLockAcquired = false;
               boolean preSignalSent = false;
               if (!alertActionIntegerMap.isEmpty())
               {
                  // With the screen-off setting off, screenUserActive may still be null, but the
                  // || on the next line short-circuits before it is unboxed.
                  Boolean screenUserActive = appSettingsHaveNotifScreenOff ? isUserActive(userActive) : userActive;
                  if ((!appSettingsHaveNotifScreenOff || !screenUserActive) && highFiguredOutEnabled)
                  {
                     if (appSettingsHaveNotifWakelock)
                     {
                        acquireWakeLock();
                        wakeLockAcquired = true;
                     }
                     // The pre-signal is skipped when the last alert was 10 seconds ago or less.
                     // With lastAlertTime 8000 ms behind currentTime nothing is sent; with 12000
                     // ms it is. Because lastAlertTime starts at 0, the first alert always passes.
                     if (appSettingsHaveNotifPreSignal && currentTime - lastAlertTime > 10000L)
                     {
                        Intent improvedService = new Intent(this, MiBandIntentService.class);
                        improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER", 1);
                        improvedService.setAction(preSignalAction);
                        // valueOf throws IllegalArgumentException unless the setting names an
                        // AlertAction constant. The same holds for every other valueOf call on
                        // settings and entries here.
                        if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(preSignalAction))
                        {
                           improvedService.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                    new int[]{appSettings.getPreSignalVibrateOn(), appSettings.getPreSignalVibrateOff(),
                                                              appSettings.getPreSignalVibrateCount()});
                        }
                        MiBandIntentService.start(this, improvedService);
                        // This marks the pre-signal as sent, so the per-entry pre-signal below
                        // does not repeat it in the same call.
                        preSignalSent = true;
                     }
                     PackageManager pm = getApplicationContext().getPackageManager();
                     // Mode -1 sends one intent per action carrying its count. With app alerts it
                     // sends one per package instead, each carrying the app label. A package whose
                     // application info cannot be found throws inside the try and gets no intent
                     // at all.
                     if (alertMode == -1)
                     {
                        /* one alert per app */
                        for (Map.Entry<AlertAction, Integer> aaS : alertActionIntegerMap.entrySet())
                        {
                           Intent improvedService = new Intent(this, MiBandIntentService.class);
                           improvedService.setAction(aaS.getKey().toString());
                           improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER", aaS.getValue());
                           if (!alertVectorsHaveNotif.isEmpty())
                           {
                              ArrayList<String> packageNamesList = alertVectorsHaveNotif.get(aaS.getKey());
                              // Actions counted without a package list still get the plain
                              // counting intent, for example missed calls counted under the user's
                              // action.
                              if (packageNamesList == null || packageNamesList.isEmpty())
                              {
                                 MiBandIntentService.start(this, improvedService);
                                 continue;
                              }
                              for (String packageNamesForAlert : packageNamesList)
                              {
                                 try
                                 {
                                    String pkgAppName = pm.getApplicationLabel(pm.getApplicationInfo(packageNamesForAlert,
                                                                                                      PackageManager.GET_META_DATA)).toString();
                                    improvedService.putExtra("com.example.mibandage.extra.TEXT",
                                                             DeviceModel.textDelimiter + getString(2131820806) +
                                                             DeviceModel.textDelimiter + pkgAppName + DeviceModel.textDelimiter);
                                    MiBandIntentService.start(this, improvedService);
                                 }
                                 catch (Exception ignored)
                                 {
                                 }
                              }
                           }
                           else
                           {
                              MiBandIntentService.start(this, improvedService);
                           }
                        }
                     }
                     else if (alertMode == -2)
                     {
                        /* one alert per alert action, named after the first resolvable app */
                        for (Map.Entry<AlertAction, Integer> aaS : alertActionIntegerMap.entrySet())
                        {
                           Intent improvedService = new Intent(this, MiBandIntentService.class);
                           improvedService.setAction(aaS.getKey().toString());
                           // In mode -2 the counter is always 1, however many notifications were
                           // counted for the action.
                           improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER", 1);
                           if (!alertVectorsHaveNotif.isEmpty())
                           {
                              ArrayList<String> packageNamesList = alertVectorsHaveNotif.get(aaS.getKey());
                              if (packageNamesList != null && !packageNamesList.isEmpty())
                              {
                                 for (String packageNamesForAlert : packageNamesList)
                                 {
                                    try
                                    {
                                       String pkgAppName = pm.getApplicationLabel(pm.getApplicationInfo(packageNamesForAlert,
                                                                                                         PackageManager.GET_META_DATA)).toString();
                                       improvedService.putExtra("com.example.mibandage.extra.TEXT",
                                                                DeviceModel.textDelimiter + getString(2131820806) +
                                                                DeviceModel.textDelimiter + pkgAppName + DeviceModel.textDelimiter);
                                       MiBandIntentService.start(this, improvedService);
                                       break;
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                 }
                                 // When a package list exists but no label resolves, this continue
                                 // skips the plain intent below, so nothing is sent for that
                                 // action.
                                 continue;
                              }
                           }
                           MiBandIntentService.start(this, improvedService);
                        }
                     }
                     else
                     {
                        // Any other mode value becomes the counter of a single app alert. The
                        // label comes from the first package under ALERT_APP only. If there is no
                        // such list, or its package cannot be resolved, the exception is swallowed
                        // and the intent goes without a label.
                        Intent improvedService = new Intent(this, MiBandIntentService.class);
                        improvedService.setAction(AlertAction.ALERT_APP.toString());
                        improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER", alertMode);
                        if (!alertVectorsHaveNotif.isEmpty())
                        {
                           try
                           {
                              String pkgAppName = pm.getApplicationLabel(pm.getApplicationInfo(
                                    alertVectorsHaveNotif.get(AlertAction.ALERT_APP).get(0), PackageManager.GET_META_DATA)).toString();
                              improvedService.putExtra("com.example.mibandage.extra.TEXT",
                                                       DeviceModel.textDelimiter + getString(2131820806) +
                                                       DeviceModel.textDelimiter + pkgAppName + DeviceModel.textDelimiter);
                           }
                           catch (Exception ignored)
                           {
                           }
                        }
                        MiBandIntentService.start(this, improvedService);
                     }
                     // This is updated only when the counted alerts were actually started, and the
                     // pre-signal gap relies on it.
                     this.lastAlertTime = currentTime;
                  }
               }

               // Queued missed-call texts go out in one intent. Devices without app alerts get one
               // array element per text, each with the prefix. Devices with app alerts get one
               // element: with delimiter D, separator S and prefix P, texts A and B give
               // "DASBSDPD".
               if (!notificationTexts.isEmpty())
               {
                  String preText = appSettings.getMessageTextPrefix();
                  Intent improvedService = new Intent(this, MiBandIntentService.class);
                  String[] textArray;
                  if (!deviceModel.supportsAppAlerts())
                  {
                     textArray = new String[notificationTexts.size()];
                     for (int i = 0, notificationTextsSize = notificationTexts.size(); i < notificationTextsSize; i++)
                     {
                        textArray[i] = preText + notificationTexts.get(i);
                     }
                     improvedService.setAction(AlertAction.ALERT_MESSAGE_TEXT.toString());
                  }
                  else
                  {
                     String allInOne = DeviceModel.textDelimiter;
                     for (int i = 0, notificationTextsSize = notificationTexts.size(); i < notificationTextsSize; i++)
                     {
                        allInOne = allInOne + notificationTexts.get(i) + deviceModel.lineSeparator;
                     }
                     textArray = new String[]{allInOne + DeviceModel.textDelimiter + (preText == null ? "" : preText) +
                                              DeviceModel.textDelimiter};
                     // With app alerts, the user's alert action carries the text instead of the
                     // message-text action.
                     improvedService.setAction(actionAlert);
                  }
                  improvedService.putExtra("com.example.mibandage.extra.TEXT_ARRAY", textArray);
                  MiBandIntentService.start(this, improvedService);
               }

               if (!sentNotifications.isEmpty())
               {
                  // Counts are kept per DeviceNotification, so packages that resolve to the same
                  // entry share one intent. groupEntryCounts counts packages and
                  // notificationCounts counts notifications. An entry used by two packages with 2
                  // and 1 notifications gets 2 and 3.
                  Map<DeviceNotification, Integer> groupEntryCounts = new HashMap<>();
                  Map<DeviceNotification, Integer> notificationCounts = new HashMap<>();
                  Map<DeviceNotification, List<String>> boundaryAppTextsMap = new HashMap<>();
                  Set<NotificationPackage> processedPackagesMap = new HashSet<>();
                  Map<DeviceNotification, List<String>> boundaryAlbumTextsMap = new HashMap<>();
                  Map<DeviceNotification, List<String>> appTextsMap = new HashMap<>();
                  Map<DeviceNotification, List<String>> appNotificationIdsMap = new HashMap<>();
                  // Keys are gathered only for devices that support notification keys. A null map
                  // here keeps the key lists and the NOTIFICATION_KEYS extra out entirely.
                  Map<DeviceNotification, List<String>> appNotificationKeysMap;
                  if (deviceModel.supportsNotificationKeys())
                  {
                     appNotificationKeysMap = new HashMap<>();
                  }
                  else
                  {
                     appNotificationKeysMap = null;
                  }

                  for (NotificationPackage notificationPackage : sentNotifications.keySet())
                  {
                     // NotificationPackage keys from the app's own branches resolve to the default
                     // entries under -1 and -2.
                     DeviceNotification deviceNotificationKey = (DeviceNotification) notificationsAppAlerts.get(notificationPackage.getEntryId());
                     Integer entryCount = groupEntryCounts.get(deviceNotificationKey);
                     groupEntryCounts.put(deviceNotificationKey, entryCount == null ? 1 : entryCount + 1);
                     int addCounter = sentNotifications.get(notificationPackage).size();
                     Integer currAdders = notificationCounts.get(deviceNotificationKey);
                     if (currAdders != null)
                     {
                        addCounter = currAdders + addCounter;
                     }
                     notificationCounts.put(deviceNotificationKey, addCounter);

                     // Devices without app alerts get text parts only for the message-text action.
                     // For any other action only ids and keys are collected.
                     if (!deviceModel.supportsAppAlerts())
                     {
                        if (AlertAction.valueOf(deviceNotificationKey.getAlertAction()) == AlertAction.ALERT_MESSAGE_TEXT)
                        {
                           String prefixText = deviceNotificationKey.getPrefix() != null ? deviceNotificationKey.getPrefix() : "";
                           List<String> appTextList = appTextsMap.get(deviceNotificationKey);
                           List<String> appNotificationIdsList = appNotificationIdsMap.get(deviceNotificationKey);
                           List<String> appNotificationKeysList = appNotificationKeysMap != null
                                                                  ? appNotificationKeysMap.get(deviceNotificationKey) : null;
                           if (appTextList == null)
                           {
                              appTextList = new ArrayList<>();
                              appTextsMap.put(deviceNotificationKey, appTextList);
                           }
                           if (appNotificationIdsList == null)
                           {
                              appNotificationIdsList = new ArrayList<>();
                              appNotificationIdsMap.put(deviceNotificationKey, appNotificationIdsList);
                           }
                           if (appNotificationKeysMap != null && appNotificationKeysList == null)
                           {
                              appNotificationKeysList = new ArrayList<>();
                              appNotificationKeysMap.put(deviceNotificationKey, appNotificationKeysList);
                           }
                           ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                           for (int i = 0; i < notificationEntries.size(); i++)
                           {
                              NotificationEntry notificationEntry = notificationEntries.get(i);
                              // split takes a regular expression. The marker holds no
                              // metacharacters, so it splits on the literal text. Trailing empty
                              // parts are dropped, so "T@%TEXT_SEPARATOR%@" gives just ["T"],
                              // while a leading empty title stays as an empty first element.
                              String[] textLines = notificationEntry.packageName.split("@%TEXT_SEPARATOR%@");
                              // The entry prefix goes only on the first text kept for each
                              // notification, because preSignal is emptied after every part added.
                              String preSignal = prefixText;
                              // This is set after the first part of a notification, so only that
                              // part carries the notification id and later parts add null. Texts,
                              // ids and keys each grow by one element per part, which keeps the
                              // three lists aligned by index.
                              boolean isFirstFragmentPartNotification = false;
                              for (int o = 0; o < textLines.length; o++)
                              {
                                 String textLine = textLines[o];
                                 // Only parts after the first, which is the title, are split, and
                                 // only when the entry allows more than one part. Each chunk holds
                                 // at most maxTextLength characters, at most getMaxTextParts
                                 // chunks are made, and the rest is dropped. With a length of 10
                                 // and 2 parts, a 25-character text gives chunks of 10 and 10, and
                                 // the last 5 characters are not sent.
                                 if (o > 0 && deviceNotificationKey.getMaxTextParts() > 1)
                                 {
                                    /* longer texts are split into parts of the maximal text length */
                                    int partCounter = 1;
                                    while (textLine.length() > 0 && partCounter <= deviceNotificationKey.getMaxTextParts())
                                    {
                                       if (textLine.length() > maxTextLength)
                                       {
                                          appTextList.add(preSignal + textLine.substring(0, maxTextLength));
                                          if (!isFirstFragmentPartNotification)
                                          {
                                             appNotificationIdsList.add(notificationEntry.notificationId);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(notificationEntry.key);
                                             }
                                             isFirstFragmentPartNotification = true;
                                          }
                                          else
                                          {
                                             appNotificationIdsList.add(null);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(notificationEntry.key);
                                             }
                                          }
                                          textLine = textLine.substring(maxTextLength);
                                       }
                                       else
                                       {
                                          appTextList.add(preSignal + textLine.substring(0, textLine.length()));
                                          if (!isFirstFragmentPartNotification)
                                          {
                                             appNotificationIdsList.add(notificationEntry.notificationId);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(notificationEntry.key);
                                             }
                                             isFirstFragmentPartNotification = true;
                                          }
                                          else
                                          {
                                             appNotificationIdsList.add(null);
                                             if (appNotificationKeysList != null)
                                             {
                                                appNotificationKeysList.add(null);
                                             }
                                          }
                                          textLine = "";
                                       }
                                       partCounter++;
                                       preSignal = "";
                                    }
                                 }
                                 else if (!textLine.isEmpty())
                                 {
                                    // The title part, or any part when splitting is off, is sent
                                    // whole. Empty parts add nothing, such as the empty title of a
                                    // text that began with the separator.
                                    appTextList.add(preSignal + textLine);
                                    if (!isFirstFragmentPartNotification)
                                    {
                                       appNotificationIdsList.add(notificationEntry.notificationId);
                                       if (appNotificationKeysList != null)
                                       {
                                          appNotificationKeysList.add(notificationEntry.key);
                                       }
                                       isFirstFragmentPartNotification = true;
                                    }
                                    else
                                    {
                                       appNotificationIdsList.add(null);
                                       if (appNotificationKeysList != null)
                                       {
                                          appNotificationKeysList.add(null);
                                       }
                                    }
                                    preSignal = "";
                                 }
                              }
                              // This is a copy of the texts collected for this entry after its
                              // first notification, and the ONCE mode sends only this copy. Later
                              // notifications do not replace it because the key is then present.
                              if (!boundaryAppTextsMap.containsKey(deviceNotificationKey))
                              {
                                 boundaryAppTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                              }
                              // This copy is made once per package, after that package's first
                              // notification, and it holds every text of this entry collected so
                              // far. A later package of the same entry overwrites it, so the
                              // BY_APP mode sends the copy from whichever package the HashMap
                              // iterated last.
                              if (!processedPackagesMap.contains(notificationPackage))
                              {
                                 processedPackagesMap.add(notificationPackage);
                                 boundaryAlbumTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                              }
                           }
                        }
                        else
                        {
                           List<String> appNotificationIdsList = appNotificationIdsMap.get(deviceNotificationKey);
                           List<String> appNotificationKeysList = appNotificationKeysMap != null
                                                                  ? appNotificationKeysMap.get(deviceNotificationKey) : null;
                           if (appNotificationIdsList == null)
                           {
                              appNotificationIdsList = new ArrayList<>();
                              appNotificationIdsMap.put(deviceNotificationKey, appNotificationIdsList);
                           }
                           if (appNotificationKeysMap != null && appNotificationKeysList == null)
                           {
                              appNotificationKeysList = new ArrayList<>();
                              appNotificationKeysMap.put(deviceNotificationKey, appNotificationKeysList);
                           }
                           ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                           for (int i = 0; i < notificationEntries.size(); i++)
                           {
                              NotificationEntry notificationEntry = notificationEntries.get(i);
                              // For these actions ids and keys are still sent, one of each per
                              // notification, without any text.
                              appNotificationIdsList.add(notificationEntry.notificationId);
                              if (appNotificationKeysList != null)
                              {
                                 appNotificationKeysList.add(notificationEntry.key);
                              }
                           }
                        }
                     }
                     else
                     {
                        List<String> appTextList = appTextsMap.get(deviceNotificationKey);
                        List<String> appNotificationIdsList = appNotificationIdsMap.get(deviceNotificationKey);
                        List<String> appNotificationKeysList = appNotificationKeysMap != null
                                                               ? appNotificationKeysMap.get(deviceNotificationKey) : null;
                        if (appTextList == null)
                        {
                           appTextList = new ArrayList<>();
                           appTextsMap.put(deviceNotificationKey, appTextList);
                        }
                        if (appNotificationIdsList == null)
                        {
                           appNotificationIdsList = new ArrayList<>();
                           appNotificationIdsMap.put(deviceNotificationKey, appNotificationIdsList);
                        }
                        if (appNotificationKeysMap != null && appNotificationKeysList == null)
                        {
                           appNotificationKeysList = new ArrayList<>();
                           appNotificationKeysMap.put(deviceNotificationKey, appNotificationKeysList);
                        }
                        ArrayList<NotificationEntry> notificationEntries = sentNotifications.get(notificationPackage);
                        for (int i = 0; i < notificationEntries.size(); i++)
                        {
                           NotificationEntry notificationEntry = notificationEntries.get(i);
                           String[] textLines = notificationEntry.packageName.split("@%TEXT_SEPARATOR%@");
                           // This path adds one text per notification and does no splitting.
                           appTextList.add(buildMiBandText(this, deviceModel, textLines, deviceNotificationKey, notificationPackage));
                           appNotificationIdsList.add(notificationEntry.notificationId);
                           if (appNotificationKeysList != null)
                           {
                              appNotificationKeysList.add(notificationEntry.key);
                           }
                           // These are the same snapshots as in the text branch, taken after each
                           // notification's single text.
                           if (!boundaryAppTextsMap.containsKey(deviceNotificationKey))
                           {
                              boundaryAppTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                           }
                           if (!processedPackagesMap.contains(notificationPackage))
                           {
                              processedPackagesMap.add(notificationPackage);
                              boundaryAlbumTextsMap.put(deviceNotificationKey, new ArrayList<>(appTextList));
                           }
                        }
                     }
                  }

                  // One intent is sent per entry. The id list may hold nulls for continuation
                  // parts. Each key sent is recorded in notificationAlerts, so a later
                  // HAVE_NOTIF_CLEAR for it can find the entry.
                  for (DeviceNotification deviceNotification1 : groupEntryCounts.keySet())
                  {
                     Intent improvedService = new Intent(this, MiBandIntentService.class);
                     AlertAction alertActionEnum = AlertAction.valueOf(deviceNotification1.getAlertAction());
                     improvedService.setAction(alertActionEnum.name());
                     improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_GROUP_ENTRY", deviceNotification1);
                     List<String> ids = appNotificationIdsMap.get(deviceNotification1);
                     if (ids != null && !ids.isEmpty())
                     {
                        improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_IDS", ids.toArray(new String[ids.size()]));
                     }
                     List<String> keys;
                     if (appNotificationKeysMap != null && (keys = appNotificationKeysMap.get(deviceNotification1)) != null &&
                         !keys.isEmpty())
                     {
                        improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_KEYS", keys.toArray(new String[keys.size()]));
                        for (String key : keys)
                        {
                           notificationAlerts.put(key, deviceNotification1);
                        }
                     }
                     // The mode picks the counter and the text source. ONCE sends 1 and the first
                     // notification's texts, BY_APP sends the number of packages and the
                     // per-package copy, and BY_NOTIFICATION sends the number of notifications and
                     // every text. A vibrate-defined action gets its pattern instead of text, and
                     // text goes only with the message-text action or to devices with app alerts.
                     switch (deviceNotification1.getMode())
                     {
                        case ONCE:
                           improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER", 1);
                           if (alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED)
                           {
                              improvedService.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                       new int[]{deviceNotification1.getVibrateOn(), deviceNotification1.getVibrateOff(),
                                                                 deviceNotification1.getVibrateCount()});
                           }
                           else if ((alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT || deviceModel.supportsAppAlerts()) &&
                                    boundaryAppTextsMap.get(deviceNotification1) != null)
                           {
                              improvedService.putExtra("com.example.mibandage.extra.TEXT_ARRAY",
                                                       boundaryAppTextsMap.get(deviceNotification1).toArray(new String[0]));
                           }
                           break;
                        case BY_APP:
                           improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER",
                                                    (Serializable) groupEntryCounts.get(deviceNotification1));
                           if (alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED)
                           {
                              improvedService.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                       new int[]{deviceNotification1.getVibrateOn(), deviceNotification1.getVibrateOff(),
                                                                 deviceNotification1.getVibrateCount()});
                           }
                           else if ((alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT || deviceModel.supportsAppAlerts()) &&
                                    boundaryAlbumTextsMap.get(deviceNotification1) != null)
                           {
                              improvedService.putExtra("com.example.mibandage.extra.TEXT_ARRAY",
                                                       boundaryAlbumTextsMap.get(deviceNotification1).toArray(new String[0]));
                           }
                           break;
                        case BY_NOTIFICATION:
                           improvedService.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER",
                                                    (Serializable) notificationCounts.get(deviceNotification1));
                           if (alertActionEnum == AlertAction.ALERT_VIBRATE_DEFINED)
                           {
                              improvedService.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                       new int[]{deviceNotification1.getVibrateOn(), deviceNotification1.getVibrateOff(),
                                                                 deviceNotification1.getVibrateCount()});
                           }
                           else if ((alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT || deviceModel.supportsAppAlerts()) &&
                                    appTextsMap.get(deviceNotification1) != null)
                           {
                              improvedService.putExtra("com.example.mibandage.extra.TEXT_ARRAY",
                                                       appTextsMap.get(deviceNotification1).toArray(new String[0]));
                           }
                           break;
                        default:
                           break;
                     }
                     // The per-entry pre-signal goes out only if none was sent in this call and
                     // the last alert is over 10 seconds old. lastAlertTime is set to currentTime
                     // at the end of each pass of this loop, so from the second entry on the
                     // difference is 0 and no further pre-signal is sent.
                     if (deviceNotification1.isPreSignal() && !preSignalSent && appSettingsHaveNotifPreSignal &&
                         currentTime - lastAlertTime > 10000L)
                     {
                        Intent preSignalIntent = new Intent(this, MiBandIntentService.class);
                        preSignalIntent.putExtra("com.example.mibandage.extra.NOTIFICATION_COUNTER", 1);
                        preSignalIntent.setAction(preSignalAction);
                        if (AlertAction.ALERT_VIBRATE_DEFINED == AlertAction.valueOf(preSignalAction))
                        {
                           preSignalIntent.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                    new int[]{appSettings.getPreSignalVibrateOn(), appSettings.getPreSignalVibrateOff(),
                                                              appSettings.getPreSignalVibrateCount()});
                        }
                        MiBandIntentService.start(this, preSignalIntent);
                        preSignalSent = true;
                     }
                     // The post-signal and after-alert intents are started before improvedService
                     // itself.
                     if (deviceNotification1.isPostSignal())
                     {
                        Intent postSignalIntent = new Intent(this, MiBandIntentService.class);
                        postSignalIntent.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                        postSignalIntent.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                                  new int[]{deviceNotification1.getPostVibrateOn(), deviceNotification1.getPostVibrateOff(),
                                                            deviceNotification1.getPostVibrateCount()});
                        MiBandIntentService.start(this, postSignalIntent);
                     }
                     if (alertActionEnum == AlertAction.ALERT_MESSAGE_TEXT && deviceNotification1.getAfterAlertAction() != null)
                     {
                        Intent afterAlertIntent = new Intent(this, MiBandIntentService.class);
                        afterAlertIntent.setAction(AlertAction.valueOf(deviceNotification1.getAfterAlertAction()).name());
                        MiBandIntentService.start(this, afterAlertIntent);
                     }
                     // This is recorded per entry, so the 10-second pre-signal gap also counts
                     // from these alerts.
                     this.lastAlertTime = currentTime;
                     MiBandIntentService.start(this, improvedService);
                     // At most one wake lock is taken per call, whichever of the global setting or
                     // an entry asks first.
                     if (!wakeLockAcquired && deviceNotification1.isWakeLock())
                     {
                        acquireWakeLock();
                        wakeLockAcquired = true;
                     }
                  }
                  groupEntryCounts.clear();
                  notificationCounts.clear();
                  boundaryAppTextsMap.clear();
                  processedPackagesMap.clear();
                  boundaryAlbumTextsMap.clear();
                  appTextsMap.clear();
                  appNotificationIdsMap.clear();
                  if (appNotificationKeysMap != null)
                  {
                     appNotificationKeysMap.clear();
                  }
               }

               // Ten seconds after anything was sent, the reminder alarm is re-armed. ALARM_ON
               // reschedules it only if notifiable notifications are still showing.
               new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     Intent alarmIntent = new Intent(MiBandageApp.getAppContext(), AndroidNotificationListenerService.class);
                     alarmIntent.setAction("com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_ON");
                     AndroidNotificationListenerService.startServiceCompat(MiBandageApp.getAppContext(), alarmIntent, false);
                  }
               }, 10000L);
            }
            else
            {
               // On a connection with nothing to report, the band can still get the
               // no-notification vibration, and a wake lock is taken if set.
               if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action))
               {
                  if (appSettingsNoNotifWakeLock)
                  {
                     acquireWakeLock();
                  }
                  if (appSettingsNoNotif)
                  {
                     Intent improvedService = new Intent(this, MiBandIntentService.class);
                     improvedService.setAction(AlertAction.ALERT_VIBRATE_DEFINED.toString());
                     improvedService.putExtra("com.example.mibandage.extra.VIBRATE_DEFINED_VALUE",
                                              new int[]{appSettings.getNoNotifVibrateOn(), appSettings.getNoNotifVibrateOff(),
                                                        appSettings.getNoNotifVibrateCount()});
                     MiBandIntentService.start(this, improvedService);
                  }
               }
               // With nothing sent, the reminder alarm is turned off 5 seconds later when no
               // notifiable notification is left. Runtime failures of the check are ignored.
               try
               {
                  if (!hasNotifiableActiveNotification())
                  {
                     new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           Intent alarmIntent = new Intent(MiBandageApp.getAppContext(), AndroidNotificationListenerService.class);
                           alarmIntent.setAction("com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF");
                           AndroidNotificationListenerService.startServiceCompat(MiBandageApp.getAppContext(), alarmIntent, false);
                        }
                     }, 5000L);
                  }
               }
               catch (RuntimeException ignored)
               {
               }
            }
            // Every collection of this call is cleared before returning, including the -1 and -2
            // default entries.
            notificationsAppAlerts.clear();
            notificationPackages.clear();
            notificationsInNotification.clear();
            alertActionIntegerMap.clear();
            notificationTexts.clear();
            alertVectorsHaveNotif.clear();
            sentNotifications.clear();
            actualNotifications.clear();
            // After a repeat scan with the clear-all setting, the system is asked to dismiss all
            // clearable notifications.
            if (action.equals("com.example.mibandage.action.HAVE_NOTIF_REPEAT") && appSettings.isClearAllOnRepeat())
            {
               cancelAllNotifications();
            }
            return;
         }
         case "com.example.mibandage.action.HAVE_NOTIF_CLEAR_ALL":
            // The local key and counter maps are emptied before the cancel call, so they are
            // cleared even if it throws.
            activeNotificationKeys.clear();
            notificationCounters.clear();
            try
            {
               cancelAllNotifications();
               return;
            }
            catch (Exception e)
            {
               Log.e("MiBandage", "NLShandleIntent().ACTION_CONNECTED_HAVE_NOTIF_CLEAR_ALL", e);
               // Posting to the main looper lets the toast be shown from whatever thread
               // handleIntent runs on. The resource is chosen by whether the API level is below
               // 22.
               new Handler(getApplicationContext().getMainLooper()).post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     int resourceId = Build.VERSION.SDK_INT < 22 ? 2131820795 : 2131820794;
                     Toast.makeText(AndroidNotificationListenerService.this.getApplicationContext(),
                                    AndroidNotificationListenerService.this.getString(resourceId), Toast.LENGTH_LONG).show();
                  }
               });
               return;
            }
         case "com.example.mibandage.action.HAVE_NOTIF_CLEAR":
         {
            // A missing extra ends the case without any action.
            byte[] band = intent.getByteArrayExtra("com.example.mibandage.extra.HAVE_NOTIF_CLEAR_ID");
            if (band != null)
            {
               try
               {
                  // The id arrives as a signed byte and is widened before the comparison, so only
                  // stored ids from -128 to 127 can match. A byte 0xFF compares as -1, not 255. An
                  // empty array throws here and ends in the catch below with the toast.
                  byte interestingBand = band[0];
                  Map.Entry<String, Integer> bandIdEntry = null;
                  for (Map.Entry<String, Integer> sbnIntegerEntry : bandIds.entrySet())
                  {
                     // The first entry with a matching value wins. If two keys share an id, only
                     // that one is handled.
                     if (sbnIntegerEntry.getValue().intValue() == interestingBand)
                     {
                        bandIdEntry = sbnIntegerEntry;
                        break;
                     }
                  }
                  if (bandIdEntry == null)
                  {
                     return;
                  }
                  DeviceNotification deviceNotification = null;
                  for (Map.Entry<String, DeviceNotification> alert : notificationAlerts.entrySet())
                  {
                     // Keys are compared with equals, so this finds the same entry a get on the
                     // key would.
                     if (alert.getKey().equals(bandIdEntry.getKey()))
                     {
                        deviceNotification = alert.getValue();
                        break;
                     }
                  }
                  // The system notification is cancelled only when the matched entry asks for it.
                  // Cancelling by key needs API 21, so on older devices only the local maps are
                  // updated.
                  if (deviceNotification != null && deviceNotification.isClearOnDismiss())
                  {
                     new StringBuilder("NLS.clearNotificationKey() key:").append(bandIdEntry.getKey())
                           .append(" miBandId: ").append(bandIdEntry.getValue()).append(", entry: ")
                           .append(deviceNotification);
                     if (Build.VERSION.SDK_INT >= 21)
                     {
                        cancelNotification(bandIdEntry.getKey());
                     }
                  }
                  // Both maps drop the key whether or not the notification was cancelled, so a
                  // second clear with the same id finds nothing and returns early.
                  bandIds.remove(bandIdEntry.getKey());
                  notificationAlerts.remove(bandIdEntry.getKey());
                  return;
               }
               catch (Exception e)
               {
                  Log.e("MiBandage", "NLS.handleIntent().ACTION_CONNECTED_HAVE_NOTIF_CLEAR", e);
                  new Handler(getApplicationContext().getMainLooper()).post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        int resourceId = Build.VERSION.SDK_INT < 22 ? 2131820795 : 2131820794;
                        Toast.makeText(AndroidNotificationListenerService.this.getApplicationContext(),
                                       AndroidNotificationListenerService.this.getString(resourceId), Toast.LENGTH_LONG).show();
                     }
                  });
                  return;
               }
            }
            break;
         }
         case "com.example.mibandage.action.CHECK_NOTIFICATION_LISTENER_SERVICE":
            try
            {
               // A missing PendingIntent makes send throw. The catch only logs, so the caller gets
               // no reply.
               PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.example.mibandage.extra.PENDING_INTENT");
               Intent clientReplyIntent = new Intent();
               // The reply reports the listener state as last recorded in listenerConnected.
               clientReplyIntent.putExtra("com.example.mibandage.extra.NOTIFICATION_ACCESS_ENABLED", listenerConnected);
               pendingIntent.send(this, 0, clientReplyIntent);
               return;
            }
            catch (Exception e)
            {
               Log.e("MiBandage", "handleIntent() ", e);
               return;
            }
         case "com.example.mibandage.action.ACTION_GET_ACTIVE_NOTIFICATIONS":
            // No reply is sent while the listener is disconnected, or when getActiveNotifications
            // returns null.
            if (listenerConnected)
            {
               try
               {
                  PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.example.mibandage.extra.PENDING_INTENT");
                  StatusBarNotification[] activeNotifications = getActiveNotifications();
                  if (activeNotifications != null)
                  {
                     Intent clientReplyIntent = new Intent();
                     PackageSet<String> packageSet = new PackageSet<>();
                     for (StatusBarNotification sbn : activeNotifications)
                     {
                        String pkg = sbn.getPackageName();
                        // These packages are left out of the reply.
                        if (!pkg.equals("android") && !pkg.equals("com.google.android.googlequicksearchbox") &&
                            !pkg.equals("com.android.systemui") && !pkg.equals("com.android.providers.contacts"))
                        {
                           packageSet.add(pkg);
                        }
                     }
                     clientReplyIntent.putExtra("com.example.mibandage.extra.ACTIVE_NOTIFICATIONS",
                                                (String[]) packageSet.toArray(new String[packageSet.size()]));
                     pendingIntent.send(this, 0, clientReplyIntent);
                  }
                  return;
               }
               catch (Exception e)
               {
                  Log.e("MiBandage", "handleIntent: ", e);
                  return;
               }
            }
            break;
         case "com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_ON":
            // When disconnected, the listener is rebound instead. When connected but the app is
            // inactive, nothing happens.
            if (listenerConnected)
            {
               if (MiBandageApp.getSettings().isActive())
               {
                  try
                  {
                     if (hasNotifiableActiveNotification())
                     {
                        // The interval setting is in minutes, so "5" gives 300000 ms, first due
                        // about 5 minutes from now. A non-numeric value throws
                        // NumberFormatException, which the catch ignores, leaving the alarm
                        // unchanged.
                        long reminderMinutes = Long.parseLong(MiBandageApp.getSettings().getReminderInterval());
                        AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
                        PendingIntent alarmPendingIntent = DeviceIntentService.getReminderPendingIntent(this);
                        long reminderAlarmInterval = reminderMinutes * 60000L;
                        // The old alarm is cancelled first, so the schedule starts over from now.
                        // setInexactRepeating lets the system shift deliveries.
                        alarmManager.cancel(alarmPendingIntent);
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                                         System.currentTimeMillis() + reminderAlarmInterval,
                                                         reminderAlarmInterval, alarmPendingIntent);
                        return;
                     }
                     // With no notifiable notification left, the alarm is switched off through the
                     // OFF action.
                     Intent alarmIntent = new Intent(MiBandageApp.getAppContext(), AndroidNotificationListenerService.class);
                     alarmIntent.setAction("com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF");
                     startServiceCompat(getApplicationContext(), alarmIntent, false);
                  }
                  catch (RuntimeException ignored)
                  {
                  }
                  return;
               }
               break;
            }
            rebindNotificationListener(getApplicationContext());
            return;
         case "com.example.mibandage.action.HAVE_NOTIF_REMINDER_ALARM_OFF":
         {
            // cancel removes any alarm whose PendingIntent matches this one, so scheduling and
            // cancelling must both use getReminderPendingIntent.
            PendingIntent alarmPendingIntent = DeviceIntentService.getReminderPendingIntent(this);
            ((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarmPendingIntent);
            return;
         }
         case "com.example.mibandage.action.ONGOING_NOTIFICATION_UPDATE":
         case "com.example.mibandage.action.READ_BATTERY_AND_TRACKER_RESULT":
            // A disconnected listener is rebound before the foreground service is updated.
            if (!listenerConnected)
            {
               rebindNotificationListener(getApplicationContext());
            }
            // The foreground service runs only while the ongoing notification setting is on;
            // otherwise it is stopped.
            if (MiBandageApp.getSettings().isOngoingNotificationEnabled())
            {
               ForegroundService.startOrUpdate(this, null);
               return;
            }
            ForegroundService.stop(this);
            return;
         case "com.example.mibandage.action.ACTION_UPDATE_THEME_LANGUAGE":
            reapplySettings();
            // The foreground service is updated only when an instance exists.
            if (ForegroundService.getInstance() != null)
            {
               ForegroundService.updateThemeLanguage();
            }
            break;
         default:
            break;
      }
   }
}
