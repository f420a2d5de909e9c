/*
 * Tests LogQueue's batching with a send callback that records the codes of each batch. sent()
 * joins the pending sends before reading, so assertions see only finished batches. A batch goes
 * out when it reaches batchSize, when the next log would pass maxBytes, when flush() is called, or
 * when delayMs has run out after the first buffered log.
 */
package eu.garvenia.securefields.internal.monitoring

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogQueueTest {
    private val batches = CopyOnWriteArrayList<List<String>>()
    private fun log(code: String) = SecureFieldsLog("t", "i", "1", "d", "e", LogLevel.OK, code, JSONObject())
    private fun queue(batchSize: Int = 16, delayMs: Long = 60_000, maxBytes: Int = 64_000) =
        LogQueue(CoroutineScope(Dispatchers.Default), batchSize, delayMs, maxBytes) { batch -> batches += batch.map { it.code } }
    private fun LogQueue.sent() = runBlocking { pendingSends().joinAll() }.let { batches.toList() }

    @Test
    fun `a full batch is sent at once`() {
        val q = queue(batchSize = 3)
        listOf("a", "b", "c", "d").forEach { q.enqueue(log(it)) }
        assertEquals(listOf(listOf("a", "b", "c")), q.sent())
        q.flush()
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d")), q.sent())
        // Once everything is sent, flush has nothing to send and returns null.
        assertEquals(null, q.flush())
    }

    @Test
    fun `a log past the byte budget starts the next batch`() {
        val size = log("a").toJson().toString().length
        // The budget holds two serialised logs. Every code is one character, so all logs have the
        // same size and the third one starts a new batch.
        val q = queue(maxBytes = size * 2)
        listOf("a", "b", "c").forEach { q.enqueue(log(it)) }
        assertEquals(listOf(listOf("a", "b")), q.sent())
    }

    @Test
    fun `buffered logs are sent when the delay after the first one runs out`() {
        val q = queue(delayMs = 1_000)
        q.enqueue(log("a"))
        Thread.sleep(100)
        q.enqueue(log("b"))
        // Nothing is sent before the delay. The test then polls for up to five seconds for the
        // timed batch that holds both logs.
        assertEquals(emptyList<List<String>>(), batches.toList())
        val end = System.currentTimeMillis() + 5_000
        while (batches.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(listOf(listOf("a", "b")), q.sent())
    }
}
