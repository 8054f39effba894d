/*
 * Produces HTML for a Leaflet map of a delivery's track and markers, in a compact read-only form
 * or a full interactive form. The page starts at a fixed view with an empty-state notice and draws
 * nothing until the host calls window.renderDeliveryTrack with data. Each call clears and redraws
 * one layer group, so calls can repeat as new positions arrive. Marker labels show the age of each
 * position and refresh on their own.
 */
package com.selnenix.vl

object DeliveryTrackMapHtml {

    /**
     * When compact is true, the map turns off drag and zoom gestures, the zoom buttons and marker
     * interaction. It also snaps zoom to whole levels and frames results one level further out: 14
     * or 15 instead of 15 or 16.
     */
    fun build(compact: Boolean): String {
        // Compact pages keep the browser's default touch handling. The full map uses none, so
        // gestures reach Leaflet instead of the page, and the same choice is repeated inline for
        // .leaflet-container.
        val readOnlyTouch = if (compact) "auto" else "none"
        // Inserted as bare JavaScript booleans into the map options, so the full map enables every
        // gesture listed and compact disables them.
        val interactionFlag = if (compact) "false" else "true"
        // renderDeliveryTrack draws data.points as a polyline and data.markers (lat, lng, label,
        // time, color, recorded_at) as dots. It drops entries with non-finite coordinates and
        // shows the notice again when both arrays are empty. A marker whose recorded_at is
        // unparseable or over 90 s old is dimmed to half opacity: 100 s gives age 100, so it is
        // shown as stale. Its 5 s timer stops once the next render removes it. One position is
        // centred and several are fitted to the view. Labels and colours are HTML-escaped.
        return """
<!doctype html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover">
<link rel="stylesheet" href="leaflet/leaflet.css">
<style>
html,body,#map{height:100%;width:100%;margin:0;overflow:hidden;background:#eaf1f8;font-family:system-ui,-apple-system,Segoe UI,sans-serif;}
body{position:fixed;inset:0;touch-action:$readOnlyTouch}
#map{position:absolute;inset:0}
.leaflet-container{background:#dbeafe;touch-action:${if (compact) "auto" else "none"}}
.leaflet-control-attribution{display:none}
.leaflet-control-zoom{border:0!important;box-shadow:0 12px 28px rgba(15,23,42,.18)!important;border-radius:14px;overflow:hidden}
.leaflet-control-zoom a{width:44px!important;height:44px!important;line-height:44px!important;border:0!important;color:#1d4ed8!important;font-size:26px!important;font-weight:900!important}
.empty{position:absolute;left:12px;right:12px;top:50%;transform:translateY(-50%);z-index:400;background:rgba(255,255,255,.94);border:1px solid #dbeafe;border-radius:12px;padding:10px;color:#475467;font-size:13px;text-align:center;}
.track-label{background:#fff;border:1px solid #dbeafe;border-radius:8px;color:#101828;font-size:11px;font-weight:700;padding:4px 6px;box-shadow:0 6px 16px rgba(15,23,42,.14);}
.marker-dot{width:18px;height:18px;border-radius:50%;border:3px solid #fff;box-shadow:0 4px 12px rgba(15,23,42,.25);}
</style>
</head>
<body>
<div id="map"></div>
<div id="empty" class="empty">Карта появится, когда курьер начнёт доставку клиенту</div>
<script src="leaflet/leaflet.js"></script>
<script>
const compact = $compact;
const map = L.map('map', {
  zoomControl: false,
  attributionControl: false,
  dragging: $interactionFlag,
  touchZoom: $interactionFlag,
  scrollWheelZoom: $interactionFlag,
  doubleClickZoom: $interactionFlag,
  boxZoom: false,
  keyboard: false,
  tap: false,
  inertia: true,
  zoomSnap: compact ? 1 : 0.25,
  zoomDelta: 0.5,
  wheelDebounceTime: 40,
  wheelPxPerZoomLevel: 90
}).setView([56.0, 38.0], 11);
L.tileLayer('https://delivery-app.example/api/map/tiles/{z}/{x}/{y}.png', {
  minZoom: 3,
  maxZoom: 18,
  maxNativeZoom: 18,
  tileSize: 256,
  updateWhenIdle: false,
  updateWhenZooming: false,
  keepBuffer: 4,
  crossOrigin: false
}).addTo(map);
if (!compact) { L.control.zoom({ position: 'bottomright' }).addTo(map); }
const layer = L.layerGroup().addTo(map);
function escapeHtml(s){
  return String(s).replace(/[&<>"']/g, function(c){
    return { '&':'&amp;', '<':'&lt;', '>':'&gt;', '"':'&quot;', "'":'&#39;' }[c];
  });
}
function icon(color){
  return L.divIcon({ className:'', html:'<div class="marker-dot" style="background:'+escapeHtml(color)+'"></div>', iconSize:[24,24], iconAnchor:[12,12] });
}
window.renderDeliveryTrack = function(data){
  layer.clearLayers();
  var empty = document.getElementById('empty');
  var points = Array.isArray(data && data.points) ? data.points : [];
  var markers = Array.isArray(data && data.markers) ? data.markers : [];
  if (!points.length && !markers.length) {
    empty.style.display = 'block';
    return;
  }
  empty.style.display = 'none';
  var bounds = [];
  var latlngs = points.map(function(p){ return [Number(p.lat), Number(p.lng)]; }).filter(function(p){ return isFinite(p[0]) && isFinite(p[1]); });
  if (latlngs.length) {
    L.polyline(latlngs, { color:'#2563EB', weight:4, opacity:.9 }).addTo(layer);
    bounds = bounds.concat(latlngs);
  }
  markers.forEach(function(m){
    var lat = Number(m.lat), lng = Number(m.lng);
    if (!isFinite(lat) || !isFinite(lng)) return;
    var title = escapeHtml(String(m.label || 'Маркер') + (m.time ? ' · ' + String(m.time) : ''));
    var marker = L.marker([lat,lng], { icon: icon(String(m.color || '#2563EB')), interactive: !compact })
      .bindTooltip(title, { permanent:true, direction:'right', offset:[12,0], className:'track-label' })
      .addTo(layer);
    if(m.recorded_at){
      function refreshAge(){
        if(!layer.hasLayer(marker))return;
        var at=Date.parse(m.recorded_at),age=isFinite(at)?Math.max(0,Math.floor((Date.now()-at)/1000)):null;
        marker.setOpacity(age == null || age > 90 ? 0.5 : 1);
        marker.setTooltipContent(title+' · '+(age==null?'Возраст позиции неизвестен':(age>90?'Позиция устарела':'Последняя подтверждённая позиция')+' · '+age+' с назад'));
      }
      refreshAge();
      var timer=setInterval(function(){if(!layer.hasLayer(marker)){clearInterval(timer);return;}refreshAge();},5000);
    }
    bounds.push([lat,lng]);
  });
  if (bounds.length === 1) map.setView(bounds[0], compact ? 14 : 15);
  if (bounds.length > 1) map.fitBounds(L.latLngBounds(bounds), { padding:[24,24], maxZoom: compact ? 15 : 16 });
  setTimeout(function(){ map.invalidateSize(); }, 80);
};
setTimeout(function(){ map.invalidateSize(false); }, 80);
setTimeout(function(){ map.invalidateSize(false); }, 320);
</script>
</body>
</html>
        """.trimIndent()
    }
}
