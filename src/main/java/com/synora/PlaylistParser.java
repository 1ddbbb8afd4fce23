/*
 * Turns M3U-style playlist text into ChannelItem objects by pairing each #EXTINF line with the
 * next non-blank line that does not start with #, which becomes the stream address. An exception
 * ends parsing and returns the items built so far.
 */
package com.synora;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    private String content;

    public PlaylistParser(String content) { this.content = content; }

    public List<ChannelItem> parse() {
        List<ChannelItem> items = new ArrayList<>();
        try {
            boolean awaitingUrl = false;
            String lastName = "";
            String lastLogo = "";
            String[] lines = content.split("\n");
            for (String s : lines) {
                if (!s.trim().isEmpty()) {
                    // The name pattern also matches attributes ending in name=, such as tvg-name.
                    // With no such attribute, the text after the last comma is used, so #EXTINF:-1
                    // logo="l.png",News gives name News and logo l.png. A missing logo falls back
                    // to a fixed image.
                    if (s.startsWith("#EXTINF")) {
                        Matcher nameMatcher = Pattern.compile(".*name=\"([^\"]*)\".*$").matcher(s);
                        lastName = nameMatcher.matches() ? nameMatcher.replaceAll("$1") : "";
                        Matcher logoMatcher = Pattern.compile(".*logo=\"([^\"]*)\".*$").matcher(s);
                        lastLogo = logoMatcher.matches() ? logoMatcher.replaceAll("$1") : "http://puu.sh/maUKo/8e150a92a0.png";
                        Matcher titleMatcher = Pattern.compile(".*,(.*)$").matcher(s);
                        if (titleMatcher.matches() && lastName.isEmpty()) {
                            lastName = titleMatcher.replaceAll("$1");
                        }
                        awaitingUrl = true;
                    } else {
                        // Address lines without a preceding #EXTINF are dropped, and other # lines
                        // between the two are skipped.
                        if (awaitingUrl && !s.startsWith("#")) {
                            items.add(new ChannelItem("0", s, lastName, lastLogo, "", "", ""));
                            awaitingUrl = false;
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        return items;
    }

}
