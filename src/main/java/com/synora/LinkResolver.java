package com.synora;

import android.net.Uri;

import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkResolver {
    /**
     * A listener gets onResolved with a URI to play or open, or onError when no file URL could be
     * found.
     */
    public interface LinkListener {
        void onResolved(Uri uri);
        void onError();
    }
    private Uri uri;
    LinkListener listener;
    Map<String, String> headers;

    public LinkResolver(Uri uri, LinkListener listener) {
        this(uri, listener, null);
    }

    public LinkResolver(Uri uri, LinkListener listener, Map<String, String> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
        String host = this.uri.getHost();
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        switch (host) {
            case "vidabc.com":
                Utils.HttpRequestTask vidabcRequest = new Utils.HttpRequestTask(this.uri.toString(), new Utils.HttpRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(int status, String data) {
                        // Captures the quoted value after "file:" that ends in .mp4, .flv or
                        // .m3u8, using either quote style; only the first match in the page is
                        // used.
                        Pattern pattern = Pattern.compile("file:\\s?[\"|']([^\"']*\\.(?:mp4|flv|m3u8))[\"|']");
                        Matcher matcher = pattern.matcher(data);
                        if(matcher.find()) {
                            // The pattern has a single group, so this loop runs once, and the
                            // extension check repeats what the pattern already requires.
                            for(int i=1; i<matcher.groupCount()+1; i++) {
                                if(matcher.group(i).endsWith(".mp4") || matcher.group(i).endsWith(".flv") || matcher.group(i).endsWith(".m3u8")) {
                                    LinkResolver.this.listener.onResolved(Uri.parse(matcher.group(i)));
                                    // Request the download page after a delay
                                    int indextext = data.indexOf("http://vidabc.com/dl?op=view");
                                    if(indextext > 0) {
                                        int limit = data.indexOf("'", indextext);
                                        int other = data.indexOf("\"", indextext);
                                        if(limit < 0 || (other >= 0 && other < limit)) {
                                            limit = other;
                                        }
                                        if(limit < 0) {
                                            return;
                                        }
                                        String url = data.substring(indextext, limit);
                                        Utils.HttpRequestTask downloadPageRequest = new Utils.HttpRequestTask(url, new Utils.HttpRequestTask.ResponseCallback() {
                                            @Override
                                            public void onResponse(int status, String data) {}
                                        });
                                        // The follow-up waits 10 seconds before firing and ignores
                                        // its response; it carries the same headers as the page
                                        // request.
                                        downloadPageRequest.delaySeconds = 10;
                                        downloadPageRequest.headers = LinkResolver.this.headers;
                                        downloadPageRequest.execute();
                                    }
                                    return;
                                }
                            }
                        } else {
                            // A page with no matching file value cannot be resolved.
                            LinkResolver.this.listener.onError();
                        }
                    }
                });
                vidabcRequest.headers = headers;
                vidabcRequest.execute();
                break;
            case "rapidvideo.com":
            case "raptu.com":
                new Utils.HttpRequestTask(this.uri.toString(), new Utils.HttpRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(int status, String data) {
                        Pattern pattern = Pattern.compile("file\":\"([^\"]*)\"");
                        Matcher matcher = pattern.matcher(data);
                        while(matcher.find()) {
                            for(int i=1; i<matcher.groupCount()+1; i++) {
                                if(matcher.group(i).endsWith(".mp4") || matcher.group(i).endsWith(".flv")) {
                                    LinkResolver.this.listener.onResolved(Uri.parse(matcher.group(i).replace("\\", "")));
                                    return;
                                }
                            }
                        }
                        LinkResolver.this.listener.onError();
                    }
                }).execute();
                break;
            case "streamin.to":
            case "gamovideo.com":
                Utils.HttpRequestTask streaminRequest = new Utils.HttpRequestTask(this.uri.toString(), new Utils.HttpRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(int status, String data) {
                        // Same steps as the first branch, but only mp4 or flv are accepted, and
                        // the follow-up download request below waits 70 seconds instead of 10.
                        Pattern pattern = Pattern.compile("file: ?[\"|']([^\"']*\\.(?:mp4|flv))[\"|']");
                        Matcher matcher = pattern.matcher(data);
                        if(matcher.find()) {
                            for(int i=1; i<matcher.groupCount()+1; i++) {
                                if(matcher.group(i).endsWith(".mp4") || matcher.group(i).endsWith(".flv")) {
                                    LinkResolver.this.listener.onResolved(Uri.parse(matcher.group(i)));
                                    // Request the download page after a delay
                                    int indextext = data.indexOf("http://streamin.to/cgi-bin/index_dl.cgi");
                                    if(indextext > 0) {
                                        int limit = data.indexOf("'", indextext);
                                        int other = data.indexOf("\"", indextext);
                                        if(limit < 0 || (other >= 0 && other < limit)) {
                                            limit = other;
                                        }
                                        if(limit < 0) {
                                            return;
                                        }
                                        String url = data.substring(indextext, limit);
                                        Utils.HttpRequestTask downloadPageRequest = new Utils.HttpRequestTask(url, new Utils.HttpRequestTask.ResponseCallback() {
                                            @Override
                                            public void onResponse(int status, String data) {}
                                        });
                                        downloadPageRequest.delaySeconds = 70;
                                        downloadPageRequest.headers = LinkResolver.this.headers;
                                        downloadPageRequest.execute();
                                    }
                                    return;
                                }
                            }
                        } else {
                            // Packed script: send it to the server to be unpacked
                            pattern = Pattern.compile("eval\\(function(.*)\\)");
                            matcher = pattern.matcher(data);
                            boolean unpacking = false;
                            if(matcher.find()) {
                                try {
                                    Utils.HttpRequestTask unpackRequest = new Utils.HttpRequestTask("unpack", new Utils.HttpRequestTask.ResponseCallback() {
                                        @Override
                                        public void onResponse(int status, String data) {
                                            Pattern pattern = Pattern.compile("file: ?[\"|']([^\"']*\\.(?:mp4|flv))[\"|']");
                                            Matcher matcher = pattern.matcher(data);
                                            if(matcher.find()) {
                                                for (int i = 1; i < matcher.groupCount() + 1; i++) {
                                                    if(matcher.group(i).endsWith(".flv") || matcher.group(i).endsWith(".mp4")) {
                                                        LinkResolver.this.listener.onResolved(Uri.parse(matcher.group(i)));
                                                        return;
                                                    }
                                                }
                                            } else {
                                                LinkResolver.this.listener.onError();
                                            }
                                        }
                                    }, "js=" + URLEncoder.encode(matcher.group(0), "UTF-8"));
                                    unpackRequest.execute();
                                    // Marks that the unpack reply will answer the listener. If no
                                    // packed script was found, or building the request threw,
                                    // onError is reported instead.
                                    unpacking = true;
                                } catch (Exception e) {
                                    LinkResolver.this.listener.onError();
                                    return;
                                }
                            }
                            if (!unpacking) {
                                LinkResolver.this.listener.onError();
                            }
                        }
                    }
                });
                streaminRequest.headers = headers;
                streaminRequest.execute();
                break;
            default:
                // Unknown hosts are treated as already direct, and onResolved fires synchronously
                // before this constructor returns.
                listener.onResolved(this.uri);
                break;
        }
    }
}
