/*
 * Turns one-shot KPP events into side effects on the given Context. It shows a short toast with
 * the event's message, or it opens WebViewActivity with the event's URL through its newIntent
 * factory. Each value is handled as the flow delivers it.
 */
package com.selnenix.vl.kpp.components

import android.content.Context
import android.widget.Toast

import com.selnenix.vl.WebViewActivity
import com.selnenix.vl.kpp.KppEvent

import kotlinx.coroutines.flow.FlowCollector

// ── Сборщик одноразовых событий: показ тоста и открытие ссылки в WebView ────
internal class KppEventCollector(
    private val context: Context,
) : FlowCollector<KppEvent> {
    override suspend fun emit(value: KppEvent) {
        when (value) {
            is KppEvent.ShowToast -> {
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            }
            is KppEvent.OpenUrl -> {
                context.startActivity(WebViewActivity.newIntent(context, value.url))
            }
        }
    }
}
