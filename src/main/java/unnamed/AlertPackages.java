/*
 * The constructor fills one EnumMap from an AlertAction to the package names of its app. A lookup
 * gives every package the app may be installed under; six of the alerts list two packages each.
 * The static instance field is declared here and is not assigned in this class.
 */
package unnamed;

import java.util.EnumMap;
import java.util.Map;

import hu.selronia.mibandage.MiBandIntentService.AlertAction;

/**
 * The apps whose own icon the band shows: for each app alert, the packages of the app. A new
 * notification group with such an alert takes the installed ones of these packages
 * (NotificationEditActivity).
 */
public final class AlertPackages {

    /**
     * Created on first use.
     */
    public static AlertPackages instance;

    /**
     * EnumMap keeps AlertAction order; an alert not put in the constructor gives null from get, so
     * callers must handle that.
     */
    public final Map<AlertAction, String[]> alertPackages = new EnumMap<>(AlertAction.class);

    public AlertPackages() {
        // Each array is stored as is and handed out by the map, so a caller that changes one
        // changes it for every later lookup.
        alertPackages.put(AlertAction.ALERT_WHATSAPP, new String[]{"com.whatsapp", "com.whatsapp.w4b"});
        alertPackages.put(AlertAction.ALERT_WECHAT, new String[]{"com.tencent.mm"});
        alertPackages.put(AlertAction.ALERT_QQ, new String[]{"com.tencent.mobileqq", "com.tencent.qqlite"});
        alertPackages.put(AlertAction.ALERT_QZONE, new String[]{"com.qzone"});
        alertPackages.put(AlertAction.ALERT_FACEBOOK, new String[]{"com.facebook.katana", "com.facebook.lite"});
        alertPackages.put(AlertAction.ALERT_MESSENGER, new String[]{"com.facebook.orca", "com.facebook.mlite"});
        alertPackages.put(AlertAction.ALERT_INSTAGRAM, new String[]{"com.instagram.android"});
        alertPackages.put(AlertAction.ALERT_TWITTER, new String[]{"com.twitter.android"});
        alertPackages.put(AlertAction.ALERT_SNAPCHAT, new String[]{"com.snapchat.android"});
        alertPackages.put(AlertAction.ALERT_YOUTUBE, new String[]{"com.google.android.youtube"});
        alertPackages.put(AlertAction.ALERT_TELEGRAM, new String[]{"org.telegram.messenger"});
        alertPackages.put(AlertAction.ALERT_VIBER, new String[]{"com.viber.voip"});
        alertPackages.put(AlertAction.ALERT_LINE, new String[]{"jp.naver.line.android"});
        alertPackages.put(AlertAction.ALERT_SKYPE, new String[]{"com.skype.raider"});
        alertPackages.put(AlertAction.ALERT_KAKAOTALK, new String[]{"com.kakao.talk"});
        alertPackages.put(AlertAction.ALERT_VK, new String[]{"com.vkontakte.android"});
        alertPackages.put(AlertAction.ALERT_HANGOUTS, new String[]{"com.google.android.talk"});
        alertPackages.put(AlertAction.ALERT_WEIBO, new String[]{"com.sina.weibo"});
        alertPackages.put(AlertAction.ALERT_TAOBAO, new String[]{"com.taobao.taobao"});
        alertPackages.put(AlertAction.ALERT_ALIPAY, new String[]{"com.eg.android.AlipayGphone"});
        alertPackages.put(AlertAction.ALERT_DINGTALK, new String[]{"com.alibaba.android.rimet"});
        alertPackages.put(AlertAction.ALERT_MIFIT, new String[]{"com.xiaomi.hm.health"});
        alertPackages.put(AlertAction.ALERT_POKEMONGO, new String[]{"com.nianticlabs.pokemongo"});
        // Both e-mail and calendar list two packages, so whichever of them is installed is found.
        alertPackages.put(AlertAction.ALERT_EMAIL, new String[]{"com.google.android.gm", "com.android.email"});
        alertPackages.put(AlertAction.ALERT_CALENDAR, new String[]{"com.google.android.calendar", "com.android.calendar"});
    }
}
