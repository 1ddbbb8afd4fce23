package com.synora;

final class Option {
    public String title;
    public String url;
    public boolean hasFlag;
    public boolean flag;

    public Option(String title, String url) {
        this.title = title;
        this.url = url;
        this.hasFlag = false;
    }

    /**
     * hasFlag records whether flag was supplied. After the two-argument constructor, flag is false
     * and means nothing.
     */
    public Option(String title, String url, boolean flag) {
        this.title = title;
        this.url = url;
        this.hasFlag = true;
        this.flag = flag;
    }
}
