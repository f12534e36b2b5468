package com.zenmetor.ubiquitous.a.c;

/**
 * A page number given as a query parameter: anything that is not a positive number means the first page.
 */
public final class PageIntegerQueryParam {
    private final int value;

    public PageIntegerQueryParam(String text) {
        int page;
        try {
            page = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            page = 1;
        }
        this.value = Math.max(page, 1);
    }

    public int intValue() {
        return value;
    }
}
