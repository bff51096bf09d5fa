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
            if (timer === null) timer = setInterval(refreshImages, 2000);
        })
        .catch(function () { showStatus("Server not reachable"); });
}

document.addEventListener("DOMContentLoaded", function () {
    document.getElementById("login").addEventListener("submit", signIn);
});
