/*
 * Maps each alert action to a drawable resource id under one of six per-model icon tables, and
 * builds the ordered list of alerts a device model can offer. One shared instance, created lazily
 * by getInstance, builds all six AlertIcon arrays in its constructor and copies each into a
 * HashMap keyed by action, so the arrays keep display order and the maps serve single lookups.
 * getIconResId and getDrawable pick a map by the DeviceModel ordinal and return one icon.
 * buildAlertList picks an array by the same ordinal, filters it by a per-model exclusion or
 * inclusion list plus two caller flags, and inflates each kept entry into a mutated Drawable. Both
 * switches must give an ordinal the same table, and the size each buildAlertList branch allocates
 * must equal the number of entries its filter keeps.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;

import java.util.HashMap;

/**
 * Holds the six icon tables, each as an ordered array and as a lookup map built from it. Every
 * static method here reaches the tables through getInstance, so the tables are built once and then
 * shared by all callers. All table fields are public final, so callers may read them directly, but
 * only the constructor assigns them.
 */
public final class AlertIconManager {

    /**
     * Table for ordinals 8 to 11, listing 45 actions once each. It matches defaultEntries except
     * that MESSAGE_TEXT uses ic_alert_message, the same drawable as MESSAGE. Its order is the
     * order buildAlertList emits for those models.
     */
    public final AlertIcon[] compactEntries;

    /**
     * Table for ordinals 0 to 2, listing 45 actions once each in the order the built list shows
     * them. MESSAGE_TEXT here uses ic_alert_message_text2, a drawable that appears in no other
     * table.
     */
    public final AlertIcon[] defaultEntries;

    /**
     * Table for ordinals 12 and 13. Seven actions fall back to the generic ic_alert_app drawable:
     * MESSAGE_TEXT, NOTIFICATION, MESSAGE, LOVE, YOUTUBE, AMAZFIT and TENCENT. buildAlertList
     * drops all seven of them for these models, so the list shows ic_alert_app only on ALERT_APP
     * itself.
     */
    public final AlertIcon[] altEntries;

    /**
     * Table read by getIconResId for ordinals 6, 7 and 14 to 18, and by two buildAlertList
     * branches that filter it differently. It differs from defaultEntries only in giving
     * MESSAGE_TEXT the ic_alert_message_text drawable.
     */
    public final AlertIcon[] lightEntries;

    /**
     * Table for ordinals 3 and 4. Most app-specific actions collapse to ic_alert_notification or
     * ic_alert_app, EMAIL shows the telegram drawable, and WEATHER uses ic_alert_weather2. Only
     * nine of its actions reach buildAlertList, but getIconResId can return any of its 45 ids.
     */
    public final AlertIcon[] wideEntries;

    /**
     * Table for ordinal 5. Its action order differs from the other tables, because WHATSAPP comes
     * after HANGOUTS. NOTIFICATION shows the wechat drawable, WEATHER uses ic_alert_weather2, and
     * many app actions fall back to ic_alert_app.
     */
    public final AlertIcon[] fullEntries;

    /**
     * Lookup form of compactEntries, filled in the constructor. No table repeats an action, so
     * each map ends with one key per array entry, 45 in all.
     */
    public final HashMap<MiBandIntentService.AlertAction, Integer> compactIcons = new HashMap<>();

    /**
     * Lookup form of defaultEntries, which getIconResId reads for ordinals 0 to 2.
     */
    public final HashMap<MiBandIntentService.AlertAction, Integer> defaultIcons = new HashMap<>();

    /**
     * Lookup form of altEntries, which getIconResId reads for ordinals 12 and 13.
     */
    public final HashMap<MiBandIntentService.AlertAction, Integer> altIcons = new HashMap<>();

    /**
     * Lookup form of lightEntries, shared by the seven ordinals 6, 7 and 14 to 18.
     */
    public final HashMap<MiBandIntentService.AlertAction, Integer> lightIcons = new HashMap<>();

    /**
     * Lookup form of wideEntries, which getIconResId reads for ordinals 3 and 4.
     */
    public final HashMap<MiBandIntentService.AlertAction, Integer> wideIcons = new HashMap<>();

    /**
     * Lookup form of fullEntries, which getIconResId reads only for ordinal 5.
     */
    public final HashMap<MiBandIntentService.AlertAction, Integer> fullIcons = new HashMap<>();

    /**
     * Shared instance, assigned by getInstance on first use. It is public and non-final, so any
     * code that assigns it changes the tables all later lookups and lists use.
     */
    public static AlertIconManager instance;

    /**
     * Builds the six arrays in the order default, compact, alt, light, wide, full, and fills each
     * map right after its array. No table depends on another, so the blocks may be reordered.
     * Within a block, though, the map loop must follow the array assignment, because it iterates
     * that array. Java requires each final array field to be assigned exactly once here.
     */
    public AlertIconManager() {
        // The position of each entry fixes where its action appears in the lists built for
        // ordinals 0 to 2. buildAlertList keeps the entries in this order and filters out only
        // three actions plus the two flag-controlled ones.
        defaultEntries = new AlertIcon[]{
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_STOP, R.drawable.ic_alert_stop),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE, R.drawable.ic_setting_vibrate),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED, R.drawable.ic_setting_vibrate_defined),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE, R.drawable.ic_alert_call_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT, R.drawable.ic_alert_message_text2),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_NOTIFICATION, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE, R.drawable.ic_alert_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WECHAT, R.drawable.ic_alert_wechat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_EMAIL, R.drawable.ic_alert_email),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_RENMINBI, R.drawable.ic_alert_renminbi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALENDAR, R.drawable.ic_alert_calendar),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSENGER, R.drawable.ic_alert_messenger),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_FACEBOOK, R.drawable.ic_alert_facebook),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WHATSAPP, R.drawable.ic_alert_whatsapp),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SKYPE, R.drawable.ic_alert_skype),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBER, R.drawable.ic_alert_viber),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_HANGOUTS, R.drawable.ic_alert_hangouts),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MI, R.drawable.ic_alert_mi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MIFIT, R.drawable.ic_alert_mifit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MICHAT, R.drawable.ic_alert_michat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LOVE, R.drawable.ic_alert_love),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_YOUTUBE, R.drawable.ic_alert_youtube),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_INSTAGRAM, R.drawable.ic_alert_instagram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_AMAZFIT, R.drawable.ic_alert_amazfit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEIBO, R.drawable.ic_alert_weibo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TAOBAO, R.drawable.ic_alert_taobao),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MOMO, R.drawable.ic_alert_momo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QQ, R.drawable.ic_alert_qq),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QIANNIU, R.drawable.ic_alert_qianniu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TENCENT, R.drawable.ic_alert_tencent),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIBABA, R.drawable.ic_alert_alibaba),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIPAY, R.drawable.ic_alert_alipay),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QZONE, R.drawable.ic_alert_qzone),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_XIANYU, R.drawable.ic_alert_xianyu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_JINGDONG, R.drawable.ic_alert_jingdong),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_DINGTALK, R.drawable.ic_alert_dingtalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LINE, R.drawable.ic_alert_line),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TELEGRAM, R.drawable.ic_alert_telegram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_KAKAOTALK, R.drawable.ic_alert_kakaotalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VK, R.drawable.ic_alert_vk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TWITTER, R.drawable.ic_alert_twitter),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SNAPCHAT, R.drawable.ic_alert_snapchat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_POKEMONGO, R.drawable.ic_alert_pokemongo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEATHER, R.drawable.ic_alert_weather),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_APP, R.drawable.ic_alert_app)
        };
        // Copies the array into the map, boxing each resource id as an Integer. If an action were
        // listed twice, HashMap.put would keep the later id for lookups while the array still
        // listed both entries.
        for (AlertIcon ai : defaultEntries)
            defaultIcons.put(ai.alert, ai.resId);

        // Compact entries use the same 45 actions in the same order as the default table, so lists
        // built from either table line up item for item.
        compactEntries = new AlertIcon[]{
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_STOP, R.drawable.ic_alert_stop),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE, R.drawable.ic_setting_vibrate),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED, R.drawable.ic_setting_vibrate_defined),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE, R.drawable.ic_alert_call_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT, R.drawable.ic_alert_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_NOTIFICATION, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE, R.drawable.ic_alert_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WECHAT, R.drawable.ic_alert_wechat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_EMAIL, R.drawable.ic_alert_email),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_RENMINBI, R.drawable.ic_alert_renminbi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALENDAR, R.drawable.ic_alert_calendar),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSENGER, R.drawable.ic_alert_messenger),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_FACEBOOK, R.drawable.ic_alert_facebook),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WHATSAPP, R.drawable.ic_alert_whatsapp),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SKYPE, R.drawable.ic_alert_skype),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBER, R.drawable.ic_alert_viber),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_HANGOUTS, R.drawable.ic_alert_hangouts),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MI, R.drawable.ic_alert_mi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MIFIT, R.drawable.ic_alert_mifit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MICHAT, R.drawable.ic_alert_michat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LOVE, R.drawable.ic_alert_love),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_YOUTUBE, R.drawable.ic_alert_youtube),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_INSTAGRAM, R.drawable.ic_alert_instagram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_AMAZFIT, R.drawable.ic_alert_amazfit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEIBO, R.drawable.ic_alert_weibo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TAOBAO, R.drawable.ic_alert_taobao),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MOMO, R.drawable.ic_alert_momo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QQ, R.drawable.ic_alert_qq),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QIANNIU, R.drawable.ic_alert_qianniu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TENCENT, R.drawable.ic_alert_tencent),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIBABA, R.drawable.ic_alert_alibaba),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIPAY, R.drawable.ic_alert_alipay),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QZONE, R.drawable.ic_alert_qzone),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_XIANYU, R.drawable.ic_alert_xianyu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_JINGDONG, R.drawable.ic_alert_jingdong),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_DINGTALK, R.drawable.ic_alert_dingtalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LINE, R.drawable.ic_alert_line),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TELEGRAM, R.drawable.ic_alert_telegram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_KAKAOTALK, R.drawable.ic_alert_kakaotalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VK, R.drawable.ic_alert_vk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TWITTER, R.drawable.ic_alert_twitter),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SNAPCHAT, R.drawable.ic_alert_snapchat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_POKEMONGO, R.drawable.ic_alert_pokemongo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEATHER, R.drawable.ic_alert_weather),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_APP, R.drawable.ic_alert_app)
        };
        // Fills compactIcons. getIconResId returns these ids for ordinals 8 to 11.
        for (AlertIcon ai : compactEntries)
            compactIcons.put(ai.alert, ai.resId);

        // Alt entries keep the shared order. The seven ic_alert_app fallbacks are the actions that
        // the ordinal 12 and 13 branch of buildAlertList removes.
        altEntries = new AlertIcon[]{
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_STOP, R.drawable.ic_alert_stop),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE, R.drawable.ic_setting_vibrate),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED, R.drawable.ic_setting_vibrate_defined),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE, R.drawable.ic_alert_call_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_NOTIFICATION, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WECHAT, R.drawable.ic_alert_wechat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_EMAIL, R.drawable.ic_alert_email),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_RENMINBI, R.drawable.ic_alert_renminbi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALENDAR, R.drawable.ic_alert_calendar),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSENGER, R.drawable.ic_alert_messenger),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_FACEBOOK, R.drawable.ic_alert_facebook),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WHATSAPP, R.drawable.ic_alert_whatsapp),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SKYPE, R.drawable.ic_alert_skype),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBER, R.drawable.ic_alert_viber),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_HANGOUTS, R.drawable.ic_alert_hangouts),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MI, R.drawable.ic_alert_mi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MIFIT, R.drawable.ic_alert_mifit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MICHAT, R.drawable.ic_alert_michat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LOVE, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_YOUTUBE, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_INSTAGRAM, R.drawable.ic_alert_instagram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_AMAZFIT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEIBO, R.drawable.ic_alert_weibo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TAOBAO, R.drawable.ic_alert_taobao),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MOMO, R.drawable.ic_alert_momo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QQ, R.drawable.ic_alert_qq),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QIANNIU, R.drawable.ic_alert_qianniu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TENCENT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIBABA, R.drawable.ic_alert_alibaba),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIPAY, R.drawable.ic_alert_alipay),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QZONE, R.drawable.ic_alert_qzone),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_XIANYU, R.drawable.ic_alert_xianyu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_JINGDONG, R.drawable.ic_alert_jingdong),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_DINGTALK, R.drawable.ic_alert_dingtalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LINE, R.drawable.ic_alert_line),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TELEGRAM, R.drawable.ic_alert_telegram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_KAKAOTALK, R.drawable.ic_alert_kakaotalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VK, R.drawable.ic_alert_vk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TWITTER, R.drawable.ic_alert_twitter),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SNAPCHAT, R.drawable.ic_alert_snapchat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_POKEMONGO, R.drawable.ic_alert_pokemongo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEATHER, R.drawable.ic_alert_weather),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_APP, R.drawable.ic_alert_app)
        };
        // Fills altIcons. Single lookups for ordinals 12 and 13 still return the ic_alert_app id
        // for the seven fallback actions, even though the built list omits them.
        for (AlertIcon ai : altEntries)
            altIcons.put(ai.alert, ai.resId);

        // Light entries keep the shared order. Two list branches read this same array: one drops
        // seven actions, the other admits exactly 25.
        lightEntries = new AlertIcon[]{
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_STOP, R.drawable.ic_alert_stop),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE, R.drawable.ic_setting_vibrate),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED, R.drawable.ic_setting_vibrate_defined),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE, R.drawable.ic_alert_call_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT, R.drawable.ic_alert_message_text),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_NOTIFICATION, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE, R.drawable.ic_alert_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WECHAT, R.drawable.ic_alert_wechat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_EMAIL, R.drawable.ic_alert_email),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_RENMINBI, R.drawable.ic_alert_renminbi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALENDAR, R.drawable.ic_alert_calendar),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSENGER, R.drawable.ic_alert_messenger),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_FACEBOOK, R.drawable.ic_alert_facebook),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WHATSAPP, R.drawable.ic_alert_whatsapp),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SKYPE, R.drawable.ic_alert_skype),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBER, R.drawable.ic_alert_viber),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_HANGOUTS, R.drawable.ic_alert_hangouts),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MI, R.drawable.ic_alert_mi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MIFIT, R.drawable.ic_alert_mifit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MICHAT, R.drawable.ic_alert_michat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LOVE, R.drawable.ic_alert_love),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_YOUTUBE, R.drawable.ic_alert_youtube),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_INSTAGRAM, R.drawable.ic_alert_instagram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_AMAZFIT, R.drawable.ic_alert_amazfit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEIBO, R.drawable.ic_alert_weibo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TAOBAO, R.drawable.ic_alert_taobao),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MOMO, R.drawable.ic_alert_momo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QQ, R.drawable.ic_alert_qq),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QIANNIU, R.drawable.ic_alert_qianniu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TENCENT, R.drawable.ic_alert_tencent),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIBABA, R.drawable.ic_alert_alibaba),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIPAY, R.drawable.ic_alert_alipay),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QZONE, R.drawable.ic_alert_qzone),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_XIANYU, R.drawable.ic_alert_xianyu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_JINGDONG, R.drawable.ic_alert_jingdong),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_DINGTALK, R.drawable.ic_alert_dingtalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LINE, R.drawable.ic_alert_line),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TELEGRAM, R.drawable.ic_alert_telegram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_KAKAOTALK, R.drawable.ic_alert_kakaotalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VK, R.drawable.ic_alert_vk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TWITTER, R.drawable.ic_alert_twitter),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SNAPCHAT, R.drawable.ic_alert_snapchat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_POKEMONGO, R.drawable.ic_alert_pokemongo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEATHER, R.drawable.ic_alert_weather),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_APP, R.drawable.ic_alert_app)
        };
        // Fills lightIcons, the map behind single lookups for all seven light ordinals.
        for (AlertIcon ai : lightEntries)
            lightIcons.put(ai.alert, ai.resId);

        // Wide entries keep the shared order. Several actions share ic_alert_notification or
        // ic_alert_app, so a single lookup for, say, ALERT_SKYPE on ordinal 3 returns the same id
        // as ALERT_WHATSAPP.
        wideEntries = new AlertIcon[]{
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_STOP, R.drawable.ic_alert_stop),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE, R.drawable.ic_setting_vibrate),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED, R.drawable.ic_setting_vibrate_defined),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE, R.drawable.ic_alert_call_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT, R.drawable.ic_alert_message_text),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_NOTIFICATION, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE, R.drawable.ic_alert_message_text),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WECHAT, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_EMAIL, R.drawable.ic_alert_telegram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_RENMINBI, R.drawable.ic_alert_renminbi),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALENDAR, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSENGER, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_FACEBOOK, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WHATSAPP, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SKYPE, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBER, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_HANGOUTS, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MI, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MIFIT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MICHAT, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LOVE, R.drawable.ic_alert_love),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_YOUTUBE, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_INSTAGRAM, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_AMAZFIT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEIBO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TAOBAO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MOMO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QQ, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QIANNIU, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TENCENT, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIBABA, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIPAY, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QZONE, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_XIANYU, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_JINGDONG, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_DINGTALK, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LINE, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TELEGRAM, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_KAKAOTALK, R.drawable.ic_alert_notification),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VK, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TWITTER, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SNAPCHAT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_POKEMONGO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEATHER, R.drawable.ic_alert_weather2),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_APP, R.drawable.ic_alert_app)
        };
        // Fills wideIcons. Duplicate resource ids across actions are allowed, because only the
        // keys must be distinct.
        for (AlertIcon ai : wideEntries)
            wideIcons.put(ai.alert, ai.resId);

        // Full entries list the same 45 actions as the other tables but move WHATSAPP after
        // HANGOUTS. That order is what the ordinal 5 list shows.
        fullEntries = new AlertIcon[]{
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_STOP, R.drawable.ic_alert_stop),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE, R.drawable.ic_setting_vibrate),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED, R.drawable.ic_setting_vibrate_defined),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE, R.drawable.ic_alert_call_message),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT, R.drawable.ic_alert_message_text),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_NOTIFICATION, R.drawable.ic_alert_wechat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSAGE, R.drawable.ic_alert_message_text),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WECHAT, R.drawable.ic_alert_wechat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_EMAIL, R.drawable.ic_alert_email),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_RENMINBI, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_CALENDAR, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MESSENGER, R.drawable.ic_alert_messenger),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_FACEBOOK, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SKYPE, R.drawable.ic_alert_skype),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VIBER, R.drawable.ic_alert_viber),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_HANGOUTS, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WHATSAPP, R.drawable.ic_alert_whatsapp),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MI, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MIFIT, R.drawable.ic_alert_mifit),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MICHAT, R.drawable.ic_alert_michat),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LOVE, R.drawable.ic_alert_love),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_YOUTUBE, R.drawable.ic_alert_youtube),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_INSTAGRAM, R.drawable.ic_alert_instagram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_AMAZFIT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEIBO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TAOBAO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_MOMO, R.drawable.ic_alert_momo),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QQ, R.drawable.ic_alert_qq),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QIANNIU, R.drawable.ic_alert_qianniu),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TENCENT, R.drawable.ic_alert_tencent),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIBABA, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_ALIPAY, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_QZONE, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_XIANYU, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_JINGDONG, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_DINGTALK, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_LINE, R.drawable.ic_alert_line),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TELEGRAM, R.drawable.ic_alert_telegram),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_KAKAOTALK, R.drawable.ic_alert_kakaotalk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_VK, R.drawable.ic_alert_vk),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_TWITTER, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_SNAPCHAT, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_POKEMONGO, R.drawable.ic_alert_app),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_WEATHER, R.drawable.ic_alert_weather2),
                new AlertIcon(MiBandIntentService.AlertAction.ALERT_APP, R.drawable.ic_alert_app)
        };
        // Fills fullIcons. The table order changes nothing here, because lookups go by key.
        for (AlertIcon ai : fullEntries)
            fullIcons.put(ai.alert, ai.resId);

    }

    /**
     * Turns an enum constant name into an action and inflates the icon chosen for the model, for
     * example "ALERT_EMAIL" on an ordinal 3 model gives the telegram drawable. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant and NullPointerException for
     * null. Unlike the drawables from buildAlertList, this one is not mutated, so changing its
     * state may affect other drawables loaded from the same resource.
     */
    public static Drawable getDrawable(String alert, Context context, DeviceModel deviceModel) {
        return AppCompatResources.getDrawable(context, getIconResId(MiBandIntentService.AlertAction.valueOf(alert), deviceModel));
    }

    // The icon set is chosen by the position of the device model in its enum.
    public static int getIconResId(MiBandIntentService.AlertAction alert, DeviceModel deviceModel) {
        // Ordinals 0 to 18 each map to one table. Any other ordinal falls to the default branch
        // and returns 0 without reading the action. Map.get returns null for an action missing
        // from the chosen map, and auto-unboxing that null to int throws NullPointerException.
        // Inserting or reordering DeviceModel constants shifts the ordinals and changes which
        // table each model gets.
        switch (deviceModel.ordinal()) {
            // Ordinals 12 and 13 use the alt table. For example, ALERT_YOUTUBE on these models
            // returns the ic_alert_app id, not the YouTube drawable.
            case 12:
            case 13:
                return getInstance().altIcons.get(alert);
            // Ordinals 3 and 4 use the wide table, where EMAIL returns the telegram drawable id
            // and WEATHER returns ic_alert_weather2.
            case 3:
            case 4:
                return getInstance().wideIcons.get(alert);
            // Only ordinal 5 uses the full table. ALERT_NOTIFICATION returns the wechat drawable
            // id here.
            case 5:
                return getInstance().fullIcons.get(alert);
            // Ordinals 8 to 11 use the compact table, whose only difference from the default table
            // is the MESSAGE_TEXT drawable.
            case 8:
            case 9:
            case 10:
            case 11:
                return getInstance().compactIcons.get(alert);
            // All seven of these ordinals share lightIcons, although buildAlertList lists 25
            // actions for ordinals 6 and 7 but 38 for 14 to 18. A single lookup can therefore
            // return an icon for an action the model's list does not offer.
            case 6:
            case 7:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return getInstance().lightIcons.get(alert);
            // Ordinals 0 to 2 use the default table, the only one with ic_alert_message_text2.
            case 0:
            case 1:
            case 2:
                return getInstance().defaultIcons.get(alert);
            // Unhandled ordinals yield 0 rather than throwing. getDrawable passes that 0 straight
            // to AppCompatResources.
            default:
                return 0;
        }
    }

    /**
     * Creates the shared instance on the first call and returns the same object afterwards. The
     * first call therefore pays for building six arrays and six maps of 45 entries each, 270
     * entries per kind, and later calls only read the field.
     */
    public static AlertIconManager getInstance() {
        // A null field means the instance is not built yet. Once set, nothing in this class clears
        // it.
        if (null == instance)
            instance = new AlertIconManager();
        return instance;
    }

    /**
     * Builds the list of selectable alerts for a model. It picks a table by ordinal, allocates an
     * array sized to the number of entries that will pass the filter, then copies each passing
     * entry in table order as the action plus a newly inflated, mutated drawable. includeStop and
     * includeVibrateDefined control ALERT_STOP and ALERT_VIBRATE_DEFINED, which every table lists
     * once, so each size formula subtracts 1 for each false flag. Ordinals outside 0 to 18 return
     * null.
     */
    public static AlertDrawable[] buildAlertList(Context context, DeviceModel deviceModel, boolean includeStop, boolean includeVibrateDefined) {
        // Stays null for any ordinal no case handles, and that null is returned as it is.
        AlertDrawable[] result = null;
        // Holds the index of the last written slot, starting at -1 so that the pre-increment in
        // result[++i] writes the first kept entry at 0. After a branch's loop, i + 1 must equal
        // result.length. An overshoot throws ArrayIndexOutOfBoundsException, and a shortfall
        // leaves trailing null slots.
        int i = -1;
        // Each ordinal reads the same table here as in getIconResId, so a list item's drawable
        // matches the id a single lookup returns for that model and action.
        switch (deviceModel.ordinal()) {
            case 0:
            case 1:
            case 2:
                // The size is 45 entries minus the three actions this branch always drops
                // (CALL_MESSAGE, WEATHER, NOTIFICATION), which leaves 42 with both flags true.
                // With both flags false it is 45 - 1 - 1 - 3 = 40. The literal 3 must track the
                // exclusions in the condition below.
                result = new AlertDrawable[
                        getInstance().defaultEntries.length -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1) -
                                3
                        ];
                // Iterates the array, not the map, so the result keeps table order. For example,
                // STOP comes first when it is included.
                for (AlertIcon ai : getInstance().defaultEntries) {
                    // Keeps an entry unless it is STOP or VIBRATE_DEFINED with its flag false, or
                    // one of the three actions these models never list.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_WEATHER
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_NOTIFICATION
                            ) {
                        // Inflates the resource and calls mutate, so each list drawable has its
                        // own state and the caller can tint or alter it without changing other
                        // drawables loaded from the same resource.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Without the break, control would fall into the compact branch, which reallocates
                // result while i keeps counting, so the writes would run past the new array.
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // The size is 45 minus the seven actions the filter drops (NOTIFICATION, MESSAGE,
                // RENMINBI, LOVE, YOUTUBE, TENCENT, AMAZFIT), giving 38 with both flags true. With
                // includeStop false and includeVibrateDefined true it is 45 - 1 - 0 - 7 = 37. The
                // 3 + 4 literal must change whenever an action is added to or removed from the
                // condition below.
                result = new AlertDrawable[
                        getInstance().compactEntries.length -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1) -
                                (3 + 4)
                        ];
                // Walks compactEntries in order. MESSAGE_TEXT stays in the list here, shown with
                // the plain message drawable.
                for (AlertIcon ai : getInstance().compactEntries) {
                    // Drops the seven listed actions and the flag-controlled pair. Every other
                    // action of the table passes.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_NOTIFICATION
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_MESSAGE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_RENMINBI
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_LOVE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_YOUTUBE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_TENCENT
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_AMAZFIT
                            ) {
                        // Each kept entry gets its own mutated drawable, as in the default branch.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Ends the compact branch. Falling through would reallocate result for the light
                // branch while i kept its current value.
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Uses the same seven exclusions and the same 38-slot size as the compact branch,
                // but reads lightEntries, so the only visible difference from that list is the
                // MESSAGE_TEXT drawable.
                result = new AlertDrawable[
                        getInstance().lightEntries.length -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1) -
                                (3 + 4)
                        ];
                // Walks lightEntries in table order. Ordinals 6 and 7 walk the same array further
                // down with a different filter.
                for (AlertIcon ai : getInstance().lightEntries) {
                    // Uses the same condition as the compact branch. Its count must stay in step
                    // with the 3 + 4 in the size above.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_NOTIFICATION
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_MESSAGE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_RENMINBI
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_LOVE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_YOUTUBE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_TENCENT
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_AMAZFIT
                            ) {
                        // Each kept entry gets its own mutated drawable.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Ends the branch for ordinals 14 to 18.
                break;
            case 3:
            case 4:
                // The fixed size 9 equals the number of actions in the inclusion list below and
                // does not depend on the table length, so adding entries to wideEntries leaves
                // this list unchanged. With both flags false the result has 7 slots.
                result = new AlertDrawable[
                        9 -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1)
                        ];
                // Walks the full 45-entry wide table, but only nine actions can pass, and they
                // come out in table order from STOP to APP.
                for (AlertIcon ai : getInstance().wideEntries) {
                    // STOP and VIBRATE_DEFINED appear in both the flag tests and the inclusion
                    // list. The flag test removes them when its flag is false, and the inclusion
                    // list admits them when it is true, which is why the size subtracts 1 for each
                    // false flag.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    (
                                            ai.alert == MiBandIntentService.AlertAction.ALERT_STOP
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBRATE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_NOTIFICATION
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_EMAIL
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WEATHER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_APP
                                    )
                            ) {
                        // The resulting list for these models shows, among others, the telegram
                        // drawable for EMAIL and ic_alert_weather2 for WEATHER.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Ends the wide branch.
                break;
            case 12:
            case 13:
                // The size is 45 minus eight dropped actions, the seven of the compact branch plus
                // MESSAGE_TEXT, so 37 with both flags true and 35 with both false. The 3 + 4 + 1
                // literal must track the condition below.
                result = new AlertDrawable[
                        getInstance().altEntries.length -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1) -
                                (3 + 4 + 1)
                        ];
                // Walks altEntries in table order.
                for (AlertIcon ai : getInstance().altEntries) {
                    // The eight exclusions cover every alt entry that falls back to ic_alert_app
                    // except ALERT_APP, plus RENMINBI, which has its own drawable.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_NOTIFICATION
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_MESSAGE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_RENMINBI
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_LOVE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_YOUTUBE
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_TENCENT
                                    &&
                                    ai.alert != MiBandIntentService.AlertAction.ALERT_AMAZFIT
                            ) {
                        // Each kept entry gets its own mutated drawable.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Ends the alt branch.
                break;
            case 5:
                // 3 + 15 + 2 + 1 = 21 entries are skipped, leaving 24, the number of actions in
                // the inclusion list below. With includeStop false the array holds 23. The literal
                // must always equal 45 minus the size of the inclusion list.
                result = new AlertDrawable[
                        getInstance().fullEntries.length -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1) -
                                (3 + 15 + 2 + 1)
                        ];
                // WHATSAPP follows VIBER in this list because fullEntries places it after
                // HANGOUTS, and HANGOUTS is not included.
                for (AlertIcon ai : getInstance().fullEntries) {
                    // Admits 24 named actions, minus the flag-controlled pair when its flags are
                    // false. Among the admitted entries, only ALERT_APP carries the ic_alert_app
                    // drawable.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    (
                                            ai.alert == MiBandIntentService.AlertAction.ALERT_STOP
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBRATE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WECHAT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_EMAIL
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MESSENGER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WHATSAPP
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_SKYPE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_YOUTUBE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_INSTAGRAM
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MICHAT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MOMO
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_QQ
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_QIANNIU
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_TENCENT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_LINE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_TELEGRAM
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_KAKAOTALK
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VK
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WEATHER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_APP
                                    )
                            ) {
                        // Each kept entry gets its own mutated drawable.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Ends the full branch.
                break;
            case 6:
            case 7:
                // 25 is the size of the inclusion list below, which is the ordinal 5 list plus
                // MIFIT. Because the entries come from lightEntries, these models show the light
                // drawables, for example the plain weather drawable instead of ic_alert_weather2.
                // With both flags false the result has 23 slots.
                result = new AlertDrawable[
                        25 -
                                (includeStop ? 0 : 1) -
                                (includeVibrateDefined ? 0 : 1)
                        ];
                // Walks lightEntries. This branch admits by inclusion, whereas the branch for
                // ordinals 14 to 18 filters the same array by exclusion.
                for (AlertIcon ai : getInstance().lightEntries) {
                    // Admits 25 named actions, minus the flag-controlled pair when its flags are
                    // false. The count of this list must stay equal to the literal 25 above.
                    if (
                            (includeStop || ai.alert != MiBandIntentService.AlertAction.ALERT_STOP)
                                    &&
                                    (includeVibrateDefined || ai.alert != MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED)
                                    &&
                                    (
                                            ai.alert == MiBandIntentService.AlertAction.ALERT_STOP
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBRATE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBRATE_DEFINED
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_CALL_MESSAGE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MESSAGE_TEXT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WECHAT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_EMAIL
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MESSENGER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WHATSAPP
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_SKYPE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VIBER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_YOUTUBE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_INSTAGRAM
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MIFIT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MICHAT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_MOMO
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_QQ
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_QIANNIU
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_TENCENT
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_LINE
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_TELEGRAM
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_KAKAOTALK
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_VK
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_WEATHER
                                                    ||
                                                    ai.alert == MiBandIntentService.AlertAction.ALERT_APP
                                    )
                            ) {
                        // Each kept entry gets its own mutated drawable.
                        result[++i] = new AlertDrawable(ai.alert, AppCompatResources.getDrawable(context, ai.resId).mutate());
                    }
                }
                // Ends the branch for ordinals 6 and 7, the last case handled.
                break;
        }
        // Returns a new array on each call, filled in table order, or null for an unhandled
        // ordinal. Each element holds its own drawable.
        return result;
    }

    /**
     * Pairs an action with the drawable inflated for it. It is the element type of the array
     * buildAlertList returns.
     */
    public static class AlertDrawable {

        /**
         * The action this list item stands for, taken from the table entry.
         */
        public final MiBandIntentService.AlertAction alert;

        /**
         * Drawable inflated and mutated by buildAlertList. The field is final, but the drawable's
         * own state can still change.
         */
        public final Drawable drawable;

        /**
         * Stores both values as given, with no null checks.
         */
        public AlertDrawable(MiBandIntentService.AlertAction alert, Drawable drawable) {
            this.alert = alert;
            this.drawable = drawable;
        }

    }

    /**
     * Immutable pairing of an action and a drawable resource id. It is the element type of the six
     * tables and the source of every map entry.
     */
    public static class AlertIcon {

        /**
         * Key under which the constructor stores this entry in its table's map.
         */
        public final MiBandIntentService.AlertAction alert;

        /**
         * Drawable resource id that getIconResId returns and buildAlertList inflates. Several
         * actions in one table may share an id.
         */
        public final int resId;

        /**
         * Stores both values as given, with no checks.
         */
        public AlertIcon(MiBandIntentService.AlertAction alert, int resId) {
            this.alert = alert;
            this.resId = resId;
        }

    }

}
