/* Shows or hides a spoiler body; PostTask sets onclick="toggleSpoiler('spoiler-bodyN');". */
function toggleSpoiler(id) {
    var el = document.getElementById(id);
    if (!el) {
        return;
    }
    el.style.display = (el.style.display == 'block') ? 'none' : 'block';
}
