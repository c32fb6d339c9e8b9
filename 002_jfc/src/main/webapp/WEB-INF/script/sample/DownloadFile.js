// The beforeDownload hook of the model "sample": a non-empty result refuses the download.
function beforeDownload(param, p) {
    if (String(param.get("filename")).indexOf("secret") >= 0) {
        return "このファイルはダウンロードできません。(" + param.get("filename") + ")";
    }
    return "";
}
