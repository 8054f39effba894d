/*
 * Builds a standalone HTML page that draws one delivery zone outline on a Leaflet map. Kotlin only
 * parses the GeoJSON and picks a title, then embeds both as one JSON object in the script. The
 * page fits the map to the outline. If the outline is empty or Leaflet rejects it, the page falls
 * back to a fixed view and puts an explanation in the bottom panel.
 */
package com.selnenix.vl

import org.json.JSONObject

object CourierZoneBoundaryMapHtml {

    fun build(boundaryGeoJson: String, title: String?): String {
        // Malformed GeoJSON does not fail the build. It becomes an empty object, which the page
        // then reports as an unset or unreadable outline instead of showing a blank screen.
        val boundary = try {
            JSONObject(boundaryGeoJson)
        } catch (_: Throwable) {
            JSONObject()
        }
        val payload = JSONObject().apply {
            // A null, empty or whitespace-only title falls back to the default zone title; any
            // other title is trimmed, so "  North  " becomes "North".
            put("title", title?.trim().orEmpty().ifBlank { "Зона доставки" })
            put("boundary", boundary)
        }
        // The payload is inserted as a JSON literal, and the title is set through textContent, so
        // it appears as text, not markup. The leaflet asset paths are relative and resolve against
        // the base URL the page is loaded with. The two delayed invalidateSize calls re-measure
        // the map once the container has its final size.
        return """
            <!doctype html>
            <html>
            <head>
              <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
              <link rel="stylesheet" href="leaflet/leaflet.css">
              <style>
                html,body,#map{height:100%;width:100%;margin:0;overflow:hidden;background:#eaf1f8;font-family:Arial,sans-serif;}
                body{position:fixed;inset:0;}
                #map{position:absolute;inset:0;}
                .leaflet-container{background:#dbeafe;}
                .panel{position:absolute;left:10px;right:10px;bottom:10px;z-index:500;background:rgba(255,255,255,.96);border:1px solid #dbeafe;border-radius:12px;padding:9px 10px;color:#334155;font-size:12px;font-weight:700;box-shadow:0 8px 22px rgba(15,23,42,.16);}
                .panel strong{display:block;color:#101828;font-size:13px;margin-bottom:2px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}
              </style>
            </head>
            <body>
              <div id="map"></div>
              <div class="panel"><strong id="zoneTitle"></strong><span id="zoneText">Границы обслуживания</span></div>
              <script src="leaflet/leaflet.js"></script>
              <script>
                var data = $payload;
                var map = L.map('map', { zoomControl:true, attributionControl:false });
                L.tileLayer('https://delivery-app.example/api/map/tiles/{z}/{x}/{y}.png', { maxZoom:19 }).addTo(map);
                document.getElementById('zoneTitle').textContent = String(data.title || 'Зона доставки');
                try {
                  var layer = L.geoJSON(data.boundary, {
                    style:function(){ return { color:'#2563eb', weight:3, fillColor:'#60a5fa', fillOpacity:.22 }; }
                  }).addTo(map);
                  var bounds = layer.getBounds();
                  if (bounds && bounds.isValid()) {
                    map.fitBounds(bounds, { padding:[24,24], maxZoom:15 });
                  } else {
                    map.setView([56.0, 38.0], 10);
                    document.getElementById('zoneText').textContent = 'Контур зоны не задан';
                  }
                } catch (e) {
                  map.setView([56.0, 38.0], 10);
                  document.getElementById('zoneText').textContent = 'Не удалось открыть границы зоны';
                }
                setTimeout(function(){ map.invalidateSize(false); }, 80);
                setTimeout(function(){ map.invalidateSize(false); }, 320);
              </script>
            </body>
            </html>
        """.trimIndent()
    }
}
