/*
 * Reports Android runtime permission state to the Unity side as string arrays. It reads the
 * permissions the package declares from PackageManager and splits them into granted or denied with
 * ContextCompat.checkSelfPermission. check() also asks whether a rationale should be shown for
 * each denied one. The no-argument entry points read UnityPlayer.currentActivity, so they need the
 * Unity activity to exist. The Context overloads return null for "nothing", and the entry points
 * turn that null into a one-element marker array such as NON_REQUIRED_PERMISSION, so callers test
 * for markers rather than for null or empty arrays.
 */
package com.belvolio.permissioncheck;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Returns the denied permissions only when a rationale should be shown for every one of them.
     * For example, with CAMERA and LOCATION declared and CAMERA denied, a rationale of true gives
     * {CAMERA} and a rationale of false gives {USER_REJECTED}.
     */
    public static String[] check(){
        // Runtime permissions start at API 23, so older devices get the OLDER_VERSION marker
        // without any lookup.
        if(Build.VERSION.SDK_INT < 23){
            return new String[] {"OLDER_VERSION"};
        }

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        String[] requestPermissions = getApplicationPermissions(context);
        if (requestPermissions == null || requestPermissions.length == 0) {
            return new String[] {"NON_REQUIRED_PERMISSION"};
        }

        String[] deniedPermissions = getDeniedPermissions(context, requestPermissions);
        // A null here means every declared permission is granted, yet this method reports
        // NON_REQUIRED_PERMISSION for it, where getDeniedPermission() reports
        // NON_DENIED_PERMISSION.
        if (deniedPermissions == null) {
            return new String[]{"NON_REQUIRED_PERMISSION"};
        }
        if(!getUserRejectStatus(activity, deniedPermissions)){
            return new String[]{"USER_REJECTED"};
        }

        return deniedPermissions;
    }

    // アプリが必要とパーミッションを出力する。
    public static String[] getApplicationPermissions(){
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String[] requestPermissions = getApplicationPermissions(context);
        if (requestPermissions == null || requestPermissions.length == 0) {
            return new String[] {"NON_REQUIRED_PERMISSION"};
        }

        return requestPermissions;
    }
    // マニフェストファイルからパーミッションを出力する。
    public static String[] getApplicationPermissions(Context context){
        PackageManager packageManager = context.getPackageManager();

        String[] requestPermissions = null;

        // requestedPermissions is null when the package declares none, and NameNotFoundException
        // also yields null, so callers treat null and an empty array alike.
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requestPermissions = info.requestedPermissions;
        } catch(PackageManager.NameNotFoundException e) {
            return requestPermissions;
        }
        return requestPermissions;
    }

    // 受け取ってるパーミッションを出力する。
    public static String[] getGrantedPermissions(){
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String[] requestPermissions = getApplicationPermissions(context);
        if (requestPermissions == null || requestPermissions.length == 0) {
            return new String[] {"NON_REQUIRED_PERMISSION"};
        }

        String[] grantedPermissions = getGrantedPermissions(context, requestPermissions);
        if (grantedPermissions == null) {
            return new String[]{"NON_GRANTED_PERMISSION"};
        }

        return grantedPermissions;
    }
    /**
     * Keeps the input order, and returns null rather than an empty array when the input is empty
     * or nothing is granted.
     */
    public static String[] getGrantedPermissions(Context context, String[] requestPermissions){
        String[] ret = null;
        List<String> grantedList = new ArrayList<String>();
        if (requestPermissions == null || requestPermissions.length == 0) {
            return ret;
        }
        // 受け取っているパーミッションのみを抽出する。
        for(String permission : requestPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(permission);
            }
        }
        if (!grantedList.isEmpty()){
            ret = grantedList.toArray(new String[]{});
        }
        return ret;
    }

    // 受け取っていないパーミッションを出力する。
    public static String[] getDeniedPermission(){
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String[] requestPermissions = getApplicationPermissions(context);
        if (requestPermissions == null || requestPermissions.length == 0) {
            return new String[] {"NON_REQUIRED_PERMISSION"};
        }

        String[] deniedPermissions = getDeniedPermissions(context, requestPermissions);
        if (deniedPermissions == null) {
            return new String[]{"NON_DENIED_PERMISSION"};
        }

        return deniedPermissions;
    }
    /**
     * Mirrors getGrantedPermissions but keeps PERMISSION_DENIED results, and returns null when the
     * input is empty or nothing is denied.
     */
    public static String[] getDeniedPermissions(Context context, String[] requestPermissions){
        String[] ret = null;
        List<String> deniedList = new ArrayList<String>();
        if(requestPermissions == null || requestPermissions.length == 0){
            return ret;
        }
        // 受け取っていないパーミッションのみを抽出する。
        for(String permission : requestPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                deniedList.add(permission);
            }
        }
        if (!deniedList.isEmpty()){
            ret = deniedList.toArray(new String[]{});
        }
        return ret;
    }

    // ユーザーのリジェクトの状態を取得する。
    public static Boolean getUserRejectStatus(Activity activity, String[] PermissionList){
        // The result is true only if the rationale check is true for every permission, and the
        // loop stops at the first false; an empty list gives true. The result is a boxed Boolean,
        // which check() unboxes with !.
        Boolean ret = true;
        for(String permission:PermissionList){
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                ret = false;
                break;
            }
        }
        return ret;
    }
}
