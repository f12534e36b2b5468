package com.zenmetor.ubiquitous.a.c;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormHelpersTest {
    public static class Form {
        public static final String CONSTANT = "";
        public String host;
        public Integer port;
        private String hidden;
    }

    @Test
    void pageNumbersThatAreNotPositiveMeanTheFirstPage() {
        assertEquals(3, new PageIntegeryQueryParam("3").intValue());
        assertEquals(1, new PageIntegeryQueryParam("0").intValue());
        assertEquals(1, new PageIntegeryQueryParam("-2").intValue());
        assertEquals(1, new PageIntegeryQueryParam("two").intValue());
    }

    @Test
    void nestedFieldsNameEachPublicFieldOfTheForm() {
        assertEquals(List.of("connection.host", "connection.port"),
                DtoHelper.getNestedFields("connection", new Form()).sorted().toList());
        assertEquals(List.of("connection"), DtoHelper.getNestedFields("connection", null).toList());
    }
}
