/*
 * Builds the app's three notification channels in one group and reports how far notifications are
 * enabled. Channel ids carry the app's versionCode through channelId, and
 * updateChannelsIfVersionChanged compares that code with the one stored in shared preferences,
 * deleting every channel and group and creating them afresh when it differs. Status checks go
 * through isChannelActive, which looks up the versioned id and treats a missing channel,
 * importance NONE or a blocked group as off. canShowNotifications, canPostNotifications and
 * getNotificationStatus layer the app-wide switch and the Android 13 POST_NOTIFICATIONS permission
 * on top of those channel checks.
 */
package app.prayer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import welverix.namazawqaat.R;

public abstract class NotificationHelper {
    /**
     * Base ids only; the registered channel ids are these plus "_" and the versionCode. The group
     * id is used unchanged.
     */
    private static final String GENERAL_ID = "welverix_namazawqaat_GENERAL_CHANNEL_ID";
    private static final String SERVICE_ID = "welverix_namazawqaat_SERVICE_CHANNEL_ID";
    private static final String NAMAZ_ID = "welverix_namazawqaat_NAMAZ_CHANNEL_ID";
    private static final String NAMAZWAQAAT_GROUP_ID = "welverix_namazawqaat_NAMAZ_GROUP_ID";

    /**
     * Each status carries the string resource shown to the user for it.
     */
    public enum NotificationStatus {
        FULLY_ENABLED(R.string.msg_notification_fully_enabled),
        PARTIALLY_ENABLED(R.string.msg_notification_partially_enabled),
        COMPLETELY_DISABLED(R.string.msg_notification_completely_disabled);

        private final int labelRes;

        NotificationStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    public static String getStatusMessage(Context context) {
        return context.getString(getNotificationStatus(context).getLabelRes());
    }

    public static NotificationStatus getNotificationStatus(Context context) {
        // A disabled namaz channel already yields COMPLETELY_DISABLED here, because
        // canShowNotifications requires it.
        if (!canShowNotifications(context) || !isGroupEnabled(context, NAMAZWAQAAT_GROUP_ID)) {
            return NotificationStatus.COMPLETELY_DISABLED;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPostNotificationPermission(context)) {
            return NotificationStatus.COMPLETELY_DISABLED;
        }

        boolean namazEnabled = isChannelEnabled(context, NAMAZ_ID);
        boolean generalEnabled = isChannelEnabled(context, GENERAL_ID);
        boolean serviceEnabled = isChannelEnabled(context, SERVICE_ID);

        // Example: namaz on, general off and service on passes neither this check nor the next
        // one, so it gives PARTIALLY_ENABLED.
        if (namazEnabled && generalEnabled && serviceEnabled) {
            return NotificationStatus.FULLY_ENABLED;
        }

        if (!namazEnabled && !generalEnabled && !serviceEnabled) {
            return NotificationStatus.COMPLETELY_DISABLED;
        }

        return NotificationStatus.PARTIALLY_ENABLED;
    }

    public static boolean canShowNotifications(Context context) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        // The app-wide switch is checked first; when it is off, no channel matters.
        if (!managerCompat.areNotificationsEnabled()) {
            return false;
        }

        return isNamazChannelEnabled(context);
    }

    public static boolean canPostNotifications(Context context) {
        if (!canShowNotifications(context)) {
            return false;
        }

        // From Android 13, posting also needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPostNotificationPermission(context);
        }

        return true;
    }

    private static boolean hasPostNotificationPermission(Context context) {
        // Below Android 13 the permission is granted at install, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isChannelActive(Context context, String channelId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Looks up the versioned id, so a channel left from an older version is not found.
        NotificationChannel channel = nm.getNotificationChannel(channelId(context, channelId));

        // A channel not yet created, or deleted, counts as inactive.
        if(channel == null) {
            return false;
        }

        // Importance NONE is what the system reports when the user turns a channel off.
        if(channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }

        // Groups can only be blocked from Android 9, so the group check runs only there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String groupId = channel.getGroup();

            if(groupId != null) {
                NotificationChannelGroup group = nm.getNotificationChannelGroup(groupId);

                if(group != null && group.isBlocked()) {
                    return false;
                }
            }
        }

        return true;

    }

    public static boolean isGroupEnabled(Context context, String groupId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NotificationChannelGroup group =
                    notificationManager.getNotificationChannelGroup(groupId);

            // Unlike a channel, a missing group counts as enabled.
            return group == null || !group.isBlocked();
        }

        // Before Android 9 a channel group cannot be blocked
        return true;
    }

    public static boolean isNamazChannelEnabled(Context context) {
        return isChannelEnabled(context, NAMAZ_ID);
    }

    public static boolean isChannelEnabled(Context context, String channelId) {
        return isChannelActive(context, channelId);
    }

    private static NotificationChannel createGeneralChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(channelId(context, GENERAL_ID), "General Notification", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);

        channel.setGroup(NAMAZWAQAAT_GROUP_ID);
        channel.setDescription("Miqaat & General notifications");

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        return channel;
    }

    private static NotificationChannel createNamazChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(channelId(context, NAMAZ_ID), "Namaz Notification", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Critical notifications for Namaz. Should not be disabled.");
        channel.setShowBadge(true);

        channel.setGroup(NAMAZWAQAAT_GROUP_ID);

        channel.enableVibration(true);
        // The pattern alternates wait and vibrate: no delay, 1000 ms on, 500 off, 1000 on, 500
        // off, 2000 on.
        channel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 2000});
        // A null sound makes the channel silent; alerts rely on vibration and lights.
        channel.setSound(null, null);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        // All behaviour must be set before createNotificationChannel. After that, only the user
        // can change it, which is why channels are rebuilt, under new ids, on a version change.
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        return channel;
    }

    private static NotificationChannel createServiceChannel(Context context) {
        // Default importance and no sound keep the ongoing date and time notification quiet.
        NotificationChannel channel = new NotificationChannel(channelId(context, SERVICE_ID), "Background Service", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Background Service to show current date and time in notification");
        channel.setShowBadge(false);

        channel.setGroup(NAMAZWAQAAT_GROUP_ID);
        channel.setSound(null, null);

        return channel;
    }

    private static void recreateChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) return;

        // Delete channels first
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            nm.deleteNotificationChannel(channel.getId());
        }

        // Delete groups
        for (NotificationChannelGroup group : nm.getNotificationChannelGroups()){
            nm.deleteNotificationChannelGroup(group.getId());
        }

        // Create group
        NotificationChannelGroup group = new NotificationChannelGroup(NAMAZWAQAAT_GROUP_ID, "Namaz Notification Group");
        nm.createNotificationChannelGroup(group);

        // Create channels
        nm.createNotificationChannel(createNamazChannel(context));

        nm.createNotificationChannel(createServiceChannel(context));

        nm.createNotificationChannel(createGeneralChannel(context));
    }

    /**
     * The id a channel has in this version: the given id followed by the versionCode. A channel
     * rebuilt after an update is then a new one and takes its new settings, where a deleted id
     * created again would get back the settings it had.
     */
    public static String channelId(Context context, String id) {
        // For versionCode 42 the namaz id becomes "welverix_namazawqaat_NAMAZ_CHANNEL_ID_42"; if
        // the package cannot be found, the bare id is used.
        try {
            return id + "_" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return id;
        }
    }

    public static void updateChannelsIfVersionChanged(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("welverix.namazawqaat.SHARED_PREF", Context.MODE_PRIVATE);

        // The default of -1 never matches a real versionCode, so the first run always builds the
        // channels.
        int storedVersionCode = sharedPreferences.getInt("welverix.namazawqaat.VERSION_CODE", -1);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            String currentVersionName = packageInfo.versionName;

            if (storedVersionCode != currentVersionCode) {
                recreateChannels(context);

                // The new code is stored only after the rebuild; apply writes it asynchronously.
                sharedPreferences.edit()
                        .putInt("welverix.namazawqaat.VERSION_CODE", currentVersionCode)
                        .putString("welverix.namazawqaat.VERSION_NAME", currentVersionName)
                        .apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, channels are left as they are and nothing is
            // stored.
            Log.e("NotificationChannel", e.getMessage());
        }
    }

}
