/*
 * Builds a self-contained HTML page that draws partner couriers and service points on a Leaflet
 * map. `build` splices each courier and point into inline JavaScript arrays. Every string passes
 * through `js` (and image links through `url` first), and every coordinate through `num`, so the
 * generated literals stay well formed. The page script then keeps only items with finite
 * coordinates, places one `divIcon` marker per item and fits the view to them. It also rechecks
 * every few seconds how old each courier position is. The `compact` flag switches between a static
 * preview with no controls or popups and a fully interactive map.
 */
package com.selnenix.vl

/**
 * The private helpers turn Kotlin values into JavaScript literal text. `build` applies them to
 * every interpolated string and coordinate, while `Int` and `Boolean` fields are printed directly
 * because their Kotlin text is already a valid JavaScript literal.
 */
object PartnerMapHtml {
    /**
     * `compact` is emitted twice. The body class hides the status badge and Leaflet controls
     * through CSS, and the script constant disables dragging, zooming and marker interaction and
     * tightens fit padding from 52 to 36 px. A missing battery becomes -1, so `popupHtml` omits
     * the battery line. With no items the map shows a fixed default view and the empty notice; a
     * single item uses `setView` at zoom 15 or 16 instead of `fitBounds`. The two delayed
     * `invalidateSize` calls make Leaflet re-read the container size if the view was resized after
     * creation.
     */
    fun build(map: PartnerOnlineMapDto, compact: Boolean): String =
        """
<!doctype html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover">
<link rel="stylesheet" href="leaflet/leaflet.css">
<style>
html,body,#map{height:100%;width:100%;margin:0;overflow:hidden;background:#eaf1f8;font-family:system-ui,-apple-system,Segoe UI,sans-serif;color:#0f172a}
body{position:fixed;inset:0;touch-action:none}
#map{position:absolute;inset:0}
.leaflet-container{background:#dbeafe;font-family:inherit;touch-action:none}
.leaflet-control-attribution{display:none}
.leaflet-control-zoom{border:0!important;box-shadow:0 12px 28px rgba(15,23,42,.18)!important;border-radius:14px;overflow:hidden}
.leaflet-control-zoom a{width:44px!important;height:44px!important;line-height:44px!important;border:0!important;color:#1d4ed8!important;font-size:26px!important;font-weight:900!important}
.pin{position:relative;display:flex;flex-direction:column;align-items:center;filter:drop-shadow(0 10px 18px rgba(15,23,42,.24));transform:translate(-50%,-50%)}
.avatar,.logo{width:42px;height:42px;border-radius:999px;background:#fff;position:relative;display:grid;place-items:center;overflow:hidden;box-sizing:border-box}
.avatar{border:3px solid #2563eb}.logo.open{border:4px solid #12b981}.logo.closed{border:4px solid #ef4444}
.fallbackMark{position:absolute;inset:0;z-index:1;display:grid;place-items:center;background:linear-gradient(135deg,#0f766e,#2563eb);color:#fff;font-weight:900;font-size:15px}
.logo .fallbackMark{background:linear-gradient(135deg,#f8fafc,#dbeafe);color:#0f172a}
.avatar img,.logo img{display:none;position:absolute;inset:0;z-index:2;width:100%;height:100%;object-fit:cover;color:transparent}
.avatar.is-loaded img,.logo.is-loaded img{display:block}
.money{margin-top:-4px;background:#111827;color:#fff;border:2px solid #fff;border-radius:999px;padding:2px 6px;font-size:10px;font-weight:900;white-space:nowrap}
.count{position:absolute;right:-6px;top:-7px;background:#111827;color:#fff;border:2px solid #fff;border-radius:999px;padding:1px 5px;font-size:10px;font-weight:900}
.pointStats{margin-top:-5px;display:flex;gap:3px}.pill{border-radius:999px;border:2px solid #fff;color:#fff;font-weight:900;font-size:10px;padding:1px 5px}.pill.a{background:#2563eb}.pill.d{background:#64748b}
.partner-popup .leaflet-popup-content-wrapper{border-radius:14px;box-shadow:0 18px 40px rgba(15,23,42,.20)}
.partner-popup .leaflet-popup-content{margin:10px 12px;font-size:13px;line-height:1.35}.partner-popup b{font-size:14px}.meta{color:#64748b}
.status{position:absolute;left:10px;top:10px;z-index:500;background:rgba(255,255,255,.92);border:1px solid rgba(148,163,184,.24);border-radius:999px;padding:5px 9px;font-size:11px;font-weight:900;color:#334155}
#empty{position:absolute;left:18px;right:18px;top:50%;z-index:520;transform:translateY(-50%);display:none;text-align:center;font-weight:800;color:#475569;background:rgba(255,255,255,.88);border-radius:14px;padding:12px}
body.compact .status{display:none}
body.compact .leaflet-control-container{display:none}
</style>
</head>
<body class="${if (compact) "compact" else "full"}">
<div id="map"></div>
<div class="status" id="status"></div>
<div id="empty">Нет объектов с координатами</div>
<script src="leaflet/leaflet.js"></script>
<script>
const compact=${if (compact) "true" else "false"};
const couriers=[${map.couriers.joinToString(",") { "{lat:${num(it.lat)},lng:${num(it.lng)},type:\"courier\",name:\"${js(it.fullName)}\",city:\"${js(it.serviceCityName ?: "")}\",avatar:\"${js(url(it.avatarUrl))}\",count:${it.activeRequestsCount},reward:${it.shiftRewardTokens},battery:${it.batteryPercent ?: -1},recorded:\"${js(it.recordedAt ?: "")}\"}" }}];
const points=[${map.points.joinToString(",") { "{lat:${num(it.lat)},lng:${num(it.lng)},type:\"point\",title:\"${js(it.title)}\",address:\"${js(it.address ?: "")}\",logo:\"${js(url(it.imageUrl))}\",active:${it.activeRequestsCount},done:${it.completedTodayCount},open:${if (it.isOpenNow) "true" else "false"},status:\"${js(it.scheduleStatusLabel ?: "")}\"}" }}];
const items=couriers.concat(points).filter(function(i){return Number.isFinite(Number(i.lat))&&Number.isFinite(Number(i.lng));});
const emptyEl=document.getElementById('empty');
const statusEl=document.getElementById('status');
function esc(s){return String(s||'').replace(/[&<>"']/g,function(m){return {'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[m];});}
function initial(s){return String(s||'?').trim().slice(0,1).toUpperCase();}
function locationAge(item){const at=Date.parse(item.recorded);return Number.isFinite(at)?Math.max(0,Math.floor((Date.now()-at)/1000)):null;}
function locationStatus(item){const age=locationAge(item);return age==null?'Возраст позиции неизвестен':(age>90?'Позиция устарела':'Последняя подтверждённая позиция')+' · '+age+' с назад';}
function media(url,cls,fb){const image=url?'<img src="'+esc(url)+'" alt="" loading="eager" decoding="async" onload="this.parentNode.classList.add(\'is-loaded\')" onerror="this.remove()">':'';return '<div class="'+cls+'"><span class="fallbackMark">'+esc(fb)+'</span>'+image+'</div>'}
function markerHtml(item){
  if(item.type==='courier')return '<div class="pin courier">'+media(item.avatar,'avatar',initial(item.name))+'<span class="count">'+item.count+'</span><div class="money">'+item.reward+' кр.</div></div>';
  const cls='logo '+(item.open?'open':'closed');
  return '<div class="pin point">'+media(item.logo,cls,initial(item.title))+'<div class="pointStats"><span class="pill a">'+item.active+'</span><span class="pill d">'+item.done+'</span></div></div>';
}
function popupHtml(item){
  if(item.type==='courier')return '<b>'+esc(item.name)+'</b><br><span class="meta">'+esc(item.city)+'</span><br>Активные: '+item.count+'<br>Заработок: '+item.reward+' кр.'+(item.battery>=0?'<br>Батарея: '+item.battery+'%':'');
  return '<b>'+esc(item.title)+'</b><br><span class="meta">'+esc(item.address)+'</span><br>Активные: '+item.active+'<br>Закрытые сегодня: '+item.done+'<br>'+esc(item.status);
}
const map=L.map('map',{
  zoomControl:!compact,
  attributionControl:false,
  dragging:!compact,
  touchZoom:!compact,
  scrollWheelZoom:!compact,
  doubleClickZoom:!compact,
  boxZoom:false,
  keyboard:false,
  tap:false,
  inertia:true,
  zoomAnimation:true,
  markerZoomAnimation:true,
  fadeAnimation:true,
  zoomSnap:compact?1:0.25,
  zoomDelta:0.5,
  wheelDebounceTime:40,
  wheelPxPerZoomLevel:90
});
L.tileLayer('https://map-host.example/api/map/tiles/{z}/{x}/{y}.png',{
  minZoom:3,
  maxZoom:18,
  maxNativeZoom:18,
  tileSize:256,
  updateWhenIdle:false,
  updateWhenZooming:false,
  keepBuffer:4,
  crossOrigin:false,
  className:'partner-tile'
}).addTo(map);
if(!compact){L.control.zoom({position:'bottomright'}).addTo(map);}
if(!items.length){
  map.setView([43.1155,131.8855],12);
  emptyEl.style.display='block';
  statusEl.textContent='Координат пока нет';
}else{
  emptyEl.style.display='none';
  statusEl.textContent='Курьеры '+couriers.length+' · точки '+points.length;
  const bounds=[];
  items.forEach(function(item){
    const icon=L.divIcon({html:markerHtml(item),className:'partner-marker',iconSize:[1,1],iconAnchor:[0,0],popupAnchor:[0,-24]});
    const marker=L.marker([item.lat,item.lng],{icon:icon,zIndexOffset:item.type==='courier'?1000:200,interactive:!compact}).addTo(map);
    function refreshLocation(){
      const courier=item.type==='courier';
      const age=courier?locationAge(item):0;
      if(courier){marker.setOpacity(age == null || age > 90 ? 0.5 : 1);marker.bindTooltip(locationStatus(item));}
      if(!compact)marker.bindPopup(popupHtml(item)+(courier?'<br>'+esc(locationStatus(item)):''),{className:'partner-popup',closeButton:true,maxWidth:280});
    }
    refreshLocation();
    if(item.type==='courier')setInterval(refreshLocation,5000);
    bounds.push([item.lat,item.lng]);
  });
  if(bounds.length===1){
    map.setView(bounds[0],compact?15:16,{animate:false});
  }else{
    map.fitBounds(bounds,{padding:[compact?36:52,compact?36:52],maxZoom:compact?15:17,animate:false});
  }
}
setTimeout(function(){map.invalidateSize(false);},80);
setTimeout(function(){map.invalidateSize(false);},320);
</script>
</body>
</html>
""".trimIndent()

    // Relative paths are resolved against the backend host.
    private fun url(value: String?): String {
        // Trimming first lets a value such as " /a.png " reach the prefix checks below without its
        // surrounding spaces.
        val raw = value?.trim().orEmpty()
        // A null or blank value becomes an empty string, which the page's `media()` treats as
        // falsy, so it renders only the initial-letter fallback and no `img` tag.
        if (raw.isBlank()) return ""
        return if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://map-host.example$raw"
    }

    /**
     * Kotlin would print `NaN` or `Infinity` here. Such values are emitted as 0 instead, so a
     * `NaN` latitude becomes `lat:0`, while a finite value such as 43.1 is written as "43.1",
     * which JavaScript reads as the same number.
     */
    private fun num(value: Double): String = if (value.isFinite()) value.toString() else "0"

    // Escapes a value for a double-quoted JS string inside an inline <script>.
    private fun js(value: String): String =
        value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("</", "<\\/")
            .replace("\n", " ")
            .replace("\r", " ")
}
