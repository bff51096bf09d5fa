// Web client: signs in through /auth3, shows each camera's relay image and
// reloads an image when /getCameras reports a newer update time for its camera.
var auth = null;
var timer = null;

function showStatus(text) {
    document.getElementById("status").textContent = text;
}

function refreshImages() {
    fetch("/getCameras", { headers: { "Authorization": auth } })
        .then(function (response) { return response.text(); })
        .then(function (text) {
            // "=CAMERAS=<br>name|width|height|index|type|lastUpdate<br>..."
            text.split("<br>").forEach(function (line) {
                var fields = line.split("|");
                if (fields.length < 6) return;
                document.querySelectorAll("img.relay").forEach(function (img) {
                    if (img.alt === fields[0] && img.dataset.time !== fields[5]) {
                        img.dataset.time = fields[5];
                        img.src = img.src.split("?")[0] + "?" + encodeURIComponent(fields[5]);
                    }
                });
            });
        })
        .catch(function () { showStatus("Server not reachable"); });
}

function signIn(event) {
    event.preventDefault();
    var user = document.getElementById("user").value;
    var pass = document.getElementById("pass").value;
    auth = "Basic " + btoa(user + ":" + pass);
    fetch("/auth3", { headers: { "Authorization": auth } })
        .then(function (response) { return response.text(); })
        .then(function (text) {
            if (text === "LOGIN ERROR") {
                showStatus("Wrong user name or password");
                return;
            }
            showStatus(text === "" ? "No camera is online" : "");
            document.getElementById("cameras").innerHTML = text;
            document.getElementById("files").hidden = false;
            if (timer === null) timer = setInterval(refreshImages, 2000);
        })
        .catch(function () { showStatus("Server not reachable"); });
}

// Live picture (tap a camera's image), snapshot, recording, the saved files.
var shownList = "Image";

function send(path) {
    return fetch(path, { headers: { "Authorization": auth } })
        .then(function (response) { return response.text(); });
}

function failed() {
    showStatus("Server not reachable");
}

function runCommand(path) {
    send(path).then(showStatus).catch(failed);
}

function showLive() {
    document.getElementById("liveImage").src = document.body.dataset.relay + "?" + Date.now();
}

function openLive(thumb) {
    var live = document.getElementById("live");
    // one camera at a time
    (live.hidden ? Promise.resolve() : send("/stopWebRelay"))
        .then(function () { return send("/cameraIndex/" + encodeURIComponent(thumb.alt)); })
        .then(function (index) { return index < 0 ? "Camera is offline" : send("/setupRelay/" + index); })
        .then(function (text) {
            if (text === "Authorization Error" || text === "Camera is offline") return showStatus(text);
            document.getElementById("liveImage").width = thumb.width;
            live.hidden = false;
            // the relay starts a moment after /setupRelay answers
            setTimeout(showLive, 1000);
        })
        .catch(failed);
}

function closeLive() {
    document.getElementById("live").hidden = true;
    document.getElementById("liveImage").removeAttribute("src");
    runCommand("/stopWebRelay");
}

function resizeLive(factor) {
    document.getElementById("liveImage").width *= factor;
}

function showList(kind) {
    shownList = kind;
    send("/get" + kind + "List").then(function (text) {
        document.getElementById("list").innerHTML = text === "EMPTY" || text === "" ? "No files" : text;
    }).catch(failed);
}

// the list entries call these
function download(kind, name) {
    send("/set" + kind + "File?" + kind.toLowerCase() + "=" + encodeURIComponent(name)).then(function () {
        // the file asks for the credentials, which a plain link does not send
        return fetch("/get" + kind + "File?" + encodeURIComponent(name), { headers: { "Authorization": auth } });
    }).then(function (response) { return response.blob(); }).then(function (blob) {
        var link = document.getElementById("download");
        // the link holds one file at a time: the one it held before is let go
        if (link.href.startsWith("blob:")) URL.revokeObjectURL(link.href);
        link.href = URL.createObjectURL(blob);
        link.download = name;
        link.textContent = "Download " + name;
        link.hidden = false;
    }).catch(failed);
}

function downloadImage(name) { download("Image", name); }

function downloadVideo(name) { download("Video", name); }

document.addEventListener("DOMContentLoaded", function () {
    document.getElementById("login").addEventListener("submit", signIn);
    document.getElementById("cameras").addEventListener("click", function (event) {
        if (event.target.className === "relay") openLive(event.target);
    });
    // not started yet, or ended: try again while the picture is open
    document.getElementById("liveImage").addEventListener("error", function () {
        setTimeout(function () { if (!document.getElementById("live").hidden) showLive(); }, 1000);
    });
});
