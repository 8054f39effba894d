/*
 * Produces the HTML page for a Leaflet map in which the chosen point is always the map centre
 * under a CSS-fixed flag. build swaps the theme colours and an optional tile filter into %NAME%
 * placeholders. The default coordinates are already baked into the template by Kotlin string
 * interpolation when the object initialises. The page script reports the centre to the host
 * through AndroidAddressPicker.onMapCenterChanged only after user gestures. It also exposes
 * setAddressPickerPoint and setAddressPickerZone, so the host can move the map and draw the
 * service zone. The zone is drawn only; any inside/outside check is left to Kotlin.
 */
package com.selnenix.vl

/**
 * Страница Leaflet для выбора точки. Жест/колесо/клик вызывают
 * `AndroidAddressPicker.onMapCenterChanged`; пин по центру закреплён.
 */
object AddressPickerMapHtml {
    /**
     * Initial view, at zoom 15, until the host calls setAddressPickerPoint.
     */
    const val DEFAULT_LAT: Double = 55.6834
    const val DEFAULT_LNG: Double = 37.1968

    /**
     * Each call performs plain text replacement on a fresh copy of the template, so light and dark
     * pages can be built repeatedly. In light mode, %TILE_FILTER% becomes an empty string and the
     * tiles keep their native colours.
     */
    fun build(dark: Boolean = false): String {
        val pageBg = if (dark) "#0E1216" else "#eaf1f8"
        val mapBg = if (dark) "#111820" else "#dbeafe"
        val zoomBg = if (dark) "#1A2128" else "#ffffff"
        val zoomFg = if (dark) "#93C5FD" else "#1d4ed8"
        // Replacement order does not matter because none of the substituted values contains a
        // placeholder.
        return HTML_TEMPLATE
            .replace("%PAGE_BG%", pageBg)
            .replace("%MAP_BG%", mapBg)
            .replace("%ZOOM_BG%", zoomBg)
            .replace("%ZOOM_FG%", zoomFg)
            .replace("%TILE_FILTER%", if (dark) TILE_FILTER_DARK else "")
    }

    // Инверсия растра тайлов: даёт тёмную карту (invert → hue-rotate),
    // яркость/контраст/насыщенность немного приглушены.
    private const val TILE_FILTER_DARK =
        ".leaflet-tile-pane{filter:invert(1) hue-rotate(180deg) brightness(.92) contrast(.92) saturate(.85)}"

    /**
     * The $DEFAULT_LAT and $DEFAULT_LNG values are Kotlin interpolations resolved once, while the
     * %NAME% tokens are left for build. Every moveend clears the pending timer, so only the last
     * movement is reported, 120 ms after it settles. For example, if a swipe ends at time t, a
     * moveend at t+1000 is reported. A moveend at t+2000 with no finger down is ignored. A click
     * pans the map, and the preceding pointerup counts as a gesture, so the click is reported too.
     * setAddressPickerPoint drops non-finite input and keeps the zoom at least 15. The zone layer
     * is non-interactive, so clicks still reach the map, and a parse error leaves no zone drawn.
     */
    private val HTML_TEMPLATE = """
<!doctype html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover">
<link rel="stylesheet" href="leaflet/leaflet.css">
<style>
html,body{height:100%;width:100%;margin:0;overflow:hidden;background:%PAGE_BG%;font-family:system-ui,-apple-system,Segoe UI,sans-serif;}
body{position:fixed;inset:0;touch-action:none}
.map-wrap{position:absolute;inset:0}
#map{position:absolute;inset:0}
.leaflet-container{background:%MAP_BG%;touch-action:none}
%TILE_FILTER%
.leaflet-control-attribution{display:none}
.leaflet-control-zoom{border:0!important;box-shadow:0 12px 28px rgba(15,23,42,.18)!important;border-radius:14px;overflow:hidden}
.leaflet-control-zoom a{width:42px!important;height:42px!important;line-height:42px!important;border:0!important;background:%ZOOM_BG%!important;color:%ZOOM_FG%!important;font-size:24px!important;font-weight:900!important}
.fixed-flag{position:absolute;left:50%;top:50%;z-index:500;transform:translate(-10px,-100%);pointer-events:none;width:42px;height:58px;}
.fixed-flag:before{content:'';position:absolute;left:8px;top:9px;width:4px;height:48px;background:linear-gradient(180deg,#ef4444,#991b1b);border-radius:4px;box-shadow:0 5px 12px rgba(15,23,42,.28);}
.fixed-flag:after{content:'';position:absolute;left:12px;top:4px;width:27px;height:20px;background:linear-gradient(135deg,#f87171,#dc2626 58%,#b91c1c);border:2px solid #fff;border-left:0;border-radius:3px 10px 10px 3px;box-shadow:0 7px 16px rgba(153,27,27,.30);}
.fixed-flag .flag-tip{position:absolute;left:4px;bottom:-1px;width:12px;height:12px;background:#991b1b;border:3px solid #fff;border-radius:50%;box-shadow:0 5px 12px rgba(15,23,42,.25);}
.flag-shadow{position:absolute;left:50%;top:50%;z-index:499;width:24px;height:9px;background:rgba(15,23,42,.24);border-radius:50%;transform:translate(-50%,-4px);filter:blur(1.5px);pointer-events:none;}
</style>
</head>
<body>
<div class="map-wrap">
  <div id="map"></div>
  <div class="flag-shadow"></div>
  <div class="fixed-flag"><div class="flag-tip"></div></div>
</div>
<script src="leaflet/leaflet.js"></script>
<script>
var map = L.map('map', {
  zoomControl: false,
  attributionControl: false,
  zoomSnap: 0.25,
  zoomDelta: 0.5,
  inertia: true
}).setView([$DEFAULT_LAT, $DEFAULT_LNG], 15);
L.tileLayer('https://app-backend.example/api/map/tiles/{z}/{x}/{y}.png', {
  minZoom: 3, maxZoom: 18, maxNativeZoom: 18, tileSize: 256, keepBuffer: 4, crossOrigin: false
}).addTo(map);
L.control.zoom({ position: 'bottomright' }).addTo(map);
function notify(lat,lng){
  if (window.AndroidAddressPicker && window.AndroidAddressPicker.onMapCenterChanged) {
    window.AndroidAddressPicker.onMapCenterChanged(Number(lat), Number(lng), true);
  }
}
var notifyTimer = null;
// Сдвиг карты считается выбором точки, только если его вызвал жест пользователя:
// палец/мышь сейчас на карте или жест был не позже USER_MOVE_WINDOW_MS назад
// (хватает на инерцию после свайпа). Однократный флаг подавления не годится:
// setView без сдвига не даёт moveend (флаг «залипает» и съедает настоящее
// движение), а invalidateSize/изменение размера даёт лишний moveend, который
// принимался за ручной. Признак жеста не живёт дольше окна — поздние
// программные перемещения ручными не считаются.
var USER_MOVE_WINDOW_MS = 1500;
var lastGestureAt = -Infinity; // «жеста не было» — не зависит от часов
var pointerDown = false;
function markGesture(){ lastGestureAt = Date.now(); }
var container = map.getContainer();
container.addEventListener('pointerdown', function(){ pointerDown = true; markGesture(); }, { passive: true });
['pointerup','pointercancel','touchend','touchcancel','mouseup'].forEach(function(type){
  container.addEventListener(type, function(){ pointerDown = false; markGesture(); }, { passive: true });
});
['touchstart','mousedown','wheel','keydown'].forEach(function(type){
  container.addEventListener(type, markGesture, { passive: true });
});
function isUserMove(){ return pointerDown || (Date.now() - lastGestureAt) < USER_MOVE_WINDOW_MS; }
map.on('moveend', function(){
  clearTimeout(notifyTimer);
  if (!isUserMove()) return;
  notifyTimer = setTimeout(function(){ var c = map.getCenter(); notify(c.lat, c.lng); }, 120);
});
map.on('click', function(e){ map.panTo(e.latlng); });
window.setAddressPickerPoint = function(data){
  var lat = Number(data && data.lat), lng = Number(data && data.lng);
  if (!isFinite(lat) || !isFinite(lng)) return;
  // Программная рецентровка: недавний жест к ней не относится.
  lastGestureAt = -Infinity;
  clearTimeout(notifyTimer);
  map.setView([lat,lng], Math.max(map.getZoom(), 15));
  setTimeout(function(){ map.invalidateSize(); }, 80);
};
// Контур зоны обслуживания. Только отрисовка: попадание точки внутрь считает
// Kotlin, чтобы приложение и сервер использовали одну реализацию.
var zoneLayer = null;
window.setAddressPickerZone = function(geojson){
  try {
    if (zoneLayer) { map.removeLayer(zoneLayer); zoneLayer = null; }
    if (!geojson) return;
    zoneLayer = L.geoJSON(geojson, {
      style: function(){ return { color:'#2563eb', weight:3, fillColor:'#60a5fa', fillOpacity:.18 }; },
      interactive: false
    }).addTo(map);
  } catch (e) { zoneLayer = null; }
};
setTimeout(function(){ map.invalidateSize(false); }, 80);
setTimeout(function(){ map.invalidateSize(false); }, 320);
</script>
</body>
</html>
""".trimIndent()
}
