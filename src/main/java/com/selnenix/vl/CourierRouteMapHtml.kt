/*
 * Builds a self-contained HTML page that draws a Leaflet map of a delivery point and, when known,
 * a starting point. It asks the public OSRM service for a route between them and shows the
 * duration and distance in a bottom panel. The Kotlin side only packs the inputs into one JSON
 * object that is spliced into the script; everything after that runs in the page. The page also
 * exposes window.setCourierLocation, which the host can call repeatedly with live positions to
 * move a courier marker and redraw the route.
 */
package com.selnenix.vl

import org.json.JSONObject

object CourierRouteMapHtml {
    /**
     * Returns the full page as a string. The from pair is optional, while toLat and toLng are
     * written as given, so callers are expected to pass finite values.
     */
    fun build(
        fromLat: Double?,
        fromLng: Double?,
        toLat: Double,
        toLng: Double,
        deliveryAddress: String,
        courierType: String?,
        compact: Boolean,
    ): String {
        // Example: " Bike " becomes "bike", and null or an unknown type becomes "driving".
        val profile = routeProfile(courierType)
        val json = JSONObject()
        // Both start coordinates must be finite or neither is written. With the keys absent,
        // Number(undefined) is NaN in the page, which selects the branch that reports the courier
        // location as unavailable.
        if (fromLat?.isFinite() == true && fromLng?.isFinite() == true) {
            json.put("from_lat", fromLat)
            json.put("from_lng", fromLng)
        }
        // The to point is the target of every route, including live ones. setCourierLocation moves
        // the marker only when p.at changes and the fix is reliable or is the first one, and dims
        // it to half opacity when unreliable. It requests a new route only for reliable fixes at
        // least 30000 ms of p.at after the last request. Each request takes a sequence number, any
        // reply that is not the newest is dropped, and only the first live route refits the view.
        json.put("to_lat", toLat)
        json.put("to_lng", toLng)
        // The address goes into the page only as a JSON string value and is later shown through a
        // text node, not as HTML.
        json.put("address", deliveryAddress)
        // The profile becomes a path segment of the OSRM URL, escaped with encodeURIComponent, for
        // both the first route and each live reroute.
        json.put("profile", profile)
        // compact hides the zoom buttons and draws the initial route line at weight 4 instead of
        // 5.
        json.put("compact", compact)
        // In the page, formatDuration rounds to whole minutes with a floor of one, so 20 s shows 1
        // мин, and 3725 s gives 62 min, shown as 1 ч 2 мин. formatDistance shows one decimal below
        // 10 km (2500 m gives 2.5 км) and none from 10 km up (12345 m gives 12 км). A failed or
        // empty OSRM reply only changes the panel text and fits the map to the markers. OSRM
        // coordinates arrive as lng,lat and are swapped for Leaflet.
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
                .marker{width:18px;height:18px;border-radius:50%;border:3px solid #fff;box-shadow:0 5px 14px rgba(15,23,42,.24);}
                .courier{background:#2563eb;}
                .finish{background:#dc2626;}
                .panel{position:absolute;left:10px;right:10px;bottom:10px;z-index:500;background:rgba(255,255,255,.95);border:1px solid #dbeafe;border-radius:12px;padding:9px 10px;color:#334155;font-size:12px;font-weight:700;box-shadow:0 8px 22px rgba(15,23,42,.16);}
                .panel strong{display:block;color:#101828;font-size:13px;margin-bottom:2px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}
              </style>
            </head>
            <body>
              <div id="map"></div>
              <div id="routePanel" class="panel"><strong>Маршрут</strong><span id="routeText">Строим маршрут...</span></div>
              <script src="leaflet/leaflet.js"></script>
              <script>
                var data = $json;
                var to = [Number(data.to_lat), Number(data.to_lng)];
                var hasTo = isFinite(to[0]) && isFinite(to[1]);
                var map = L.map('map', { zoomControl: !data.compact, attributionControl:false });
                // Стартовый вид задаём сразу, иначе тайлы не подгружаются до ответа OSRM.
                map.setView(hasTo ? to : [56.0, 38.0], hasTo ? 16 : 11);
                L.tileLayer('https://map-server.example/api/map/tiles/{z}/{x}/{y}.png', { maxZoom:19 }).addTo(map);
                var layer = L.layerGroup().addTo(map);
                function icon(cls){ return L.divIcon({ className:'', html:'<div class="marker '+cls+'"></div>', iconSize:[24,24], iconAnchor:[12,12] }); }
                function formatDuration(seconds){
                  var min = Math.max(1, Math.round(Number(seconds || 0) / 60));
                  if (min < 60) return min + ' мин';
                  var h = Math.floor(min / 60), m = min % 60;
                  return h + ' ч' + (m ? ' ' + m + ' мин' : '');
                }
                function formatDistance(meters){
                  var km = Number(meters || 0) / 1000;
                  return km >= 10 ? km.toFixed(0) + ' км' : km.toFixed(1) + ' км';
                }
                function setPanel(text){ document.getElementById('routeText').textContent = text; }
                function textContent(text){ var el = document.createElement('span'); el.textContent = String(text); return el; }
                var bounds = [to];
                L.marker(to, { icon: icon('finish') }).addTo(layer).bindTooltip(textContent(data.address || 'Адрес доставки'));
                if (isFinite(Number(data.from_lat)) && isFinite(Number(data.from_lng))) {
                  var from = [Number(data.from_lat), Number(data.from_lng)];
                  bounds.push(from);
                  L.marker(from, { icon: icon('courier') }).addTo(layer).bindTooltip('Начало маршрута');
                  var url = 'https://router.project-osrm.org/route/v1/' + encodeURIComponent(String(data.profile || 'driving')) + '/'
                    + from[1] + ',' + from[0] + ';' + to[1] + ',' + to[0] + '?overview=full&geometries=geojson';
                  fetch(url).then(function(r){ return r.json(); }).then(function(json){
                    var route = json && json.routes && json.routes[0];
                    if (!route || !route.geometry) {
                      setPanel('Не удалось построить маршрут');
                      map.fitBounds(L.latLngBounds(bounds), { padding:[24,24], maxZoom:16 });
                      return;
                    }
                    var coords = route.geometry.coordinates.map(function(p){ return [p[1], p[0]]; });
                    L.polyline(coords, { color:'#2563eb', weight:data.compact ? 4 : 5, opacity:.92 }).addTo(layer);
                    setPanel(formatDuration(route.duration) + ' · ' + formatDistance(route.distance));
                    map.fitBounds(L.latLngBounds(coords.concat(bounds)), { padding:[24,24], maxZoom:16 });
                  }).catch(function(){
                    setPanel('Не удалось построить маршрут');
                    map.fitBounds(L.latLngBounds(bounds), { padding:[24,24], maxZoom:16 });
                  });
                } else {
                  setPanel('Местоположение курьера недоступно');
                  if (hasTo) map.setView(to, 16);
                }
                var liveMarker = null, liveRoute = null, liveAt = null, routeAt = null, routeSeq = 0;
                var statusBox = document.createElement('div');
                statusBox.className = 'panel'; statusBox.style.bottom = 'auto'; statusBox.style.top = '10px';
                statusBox.style.display = 'none'; document.body.appendChild(statusBox);
                window.setCourierLocation = function(p) {
                  statusBox.style.display = 'block'; statusBox.textContent = p.status;
                  if (p.lat == null || p.lng == null) return;
                  if (!liveMarker) liveMarker = L.marker([p.lat,p.lng], {icon:icon('courier')}).addTo(layer);
                  // A quality/age update never moves the marker.
                  if (liveAt !== p.at && (p.reliable || liveAt == null)) { liveMarker.setLatLng([p.lat,p.lng]); liveAt = p.at; }
                  liveMarker.setOpacity(p.reliable ? 1 : .5).bindTooltip(textContent(p.status));
                  if (!p.reliable || (routeAt != null && p.at - routeAt < 30000)) return;
                  routeAt = p.at;
                  var seq = ++routeSeq;
                  var url = 'https://router.project-osrm.org/route/v1/' + encodeURIComponent(data.profile) + '/' + p.lng + ',' + p.lat + ';' + to[1] + ',' + to[0] + '?overview=full&geometries=geojson';
                  fetch(url).then(function(r){return r.json();}).then(function(json){
                    if(seq !== routeSeq) return;
                    var route = json && json.routes && json.routes[0];
                    if (!route || !route.geometry) {setPanel('Не удалось построить маршрут'); return;}
                    if(liveRoute) layer.removeLayer(liveRoute);
                    var coords = route.geometry.coordinates.map(function(c){return [c[1],c[0]];});
                    liveRoute = L.polyline(coords,{color:'#2563eb',weight:4,opacity:.8}).addTo(layer);
                    setPanel(formatDuration(route.duration)+' · '+formatDistance(route.distance));
                    if(seq === 1) map.fitBounds(L.latLngBounds([[p.lat,p.lng],to]),{padding:[24,24],maxZoom:16});
                  }).catch(function(){if(seq === routeSeq)setPanel('Не удалось построить маршрут');});
                };
                setTimeout(function(){ map.invalidateSize(false); }, 80);
                setTimeout(function(){ map.invalidateSize(false); }, 320);
              </script>
            </body>
            </html>
        """.trimIndent()
    }

    // Maps the courier type to an OSRM routing profile.
    private fun routeProfile(courierType: String?): String =
        when (courierType?.trim()?.lowercase()) {
            "pedestrian", "foot", "walking" -> "foot"
            "bicycle", "bike", "cycling" -> "bike"
            else -> "driving"
        }
}
