/*
 * Plain data row for one order notification: source app, texts, address, time and a synced flag.
 */
package ru.calbelix.kd.plugin

data class OrderPingRow(
    val id: Long,
    val sourceApp: String,
    val title: String,
    val body: String,
    val address: String,
    val notifiedAt: Long,
    val synced: Boolean,
)
