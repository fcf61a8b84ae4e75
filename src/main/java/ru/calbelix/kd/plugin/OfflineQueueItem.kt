/*
 * Holds one queued item with its type, payload, creation time and attempt count.
 */
package ru.calbelix.kd.plugin

data class OfflineQueueItem(
    val id: Long,
    val type: String,
    val payload: String,
    val createdAt: Long,
    val attempts: Int
)
