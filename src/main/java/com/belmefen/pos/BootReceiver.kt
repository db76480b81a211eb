/*
 * Starts MainActivity when one of four accepted broadcasts arrives: boot completed, locked boot
 * completed, user present, or the scanner start action. It first checks the auto_launch flag in
 * the "belmefen_pos" preferences. Any other action, or a null action, is ignored.
 */
package com.belmefen.pos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 开机自启 / 扫码拉起收银台的接收器
 *
 * 触发场景：
 *   1. android.intent.action.BOOT_COMPLETED         —— 设备开机
 *   2. android.intent.action.LOCKED_BOOT_COMPLETED  —— 设备开机（解锁前）
 *   3. android.intent.action.USER_PRESENT           —— 解锁屏幕
 *   4. com.sunmi.scanner.ACTION_START               —— 商米扫码
 *
 * 行为：拉起 MainActivity。
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED
            && action != Intent.ACTION_LOCKED_BOOT_COMPLETED
            && action != Intent.ACTION_USER_PRESENT
            && action != "com.sunmi.scanner.ACTION_START") return

        // 尊重"开机自启"开关（默认开）
        val prefs = ctx.getSharedPreferences("belmefen_pos", Context.MODE_PRIVATE)
        // A missing key counts as enabled, so the receiver launches by default until something
        // writes false to this key.
        if (!prefs.getBoolean("auto_launch", true)) {
            Log.i(TAG, "开机自启已关闭，跳过")
            return
        }

        try {
            // NEW_TASK is required when starting an activity from a receiver context. CLEAR_TOP
            // together with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // copy on each broadcast.
            val launch = Intent(ctx, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            ctx.startActivity(launch)
            Log.i(TAG, "开机自启已拉起收银台 ($action)")
        } catch (e: Exception) {
            // A failed launch is only logged, so onReceive still returns normally.
            Log.e(TAG, "开机自启失败", e)
        }
    }
}
