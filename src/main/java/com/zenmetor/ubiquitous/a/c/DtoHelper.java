package com.zenmetor.ubiquitous.a.c;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Helpers for the JSON forms.
 */
public final class DtoHelper {
    private DtoHelper() {
    }

    /**
     * Name the property paths of a form's fields.
     *
     * @param prefix the path of the form.
     * @param dto    the form, or null.
     * @return {@code prefix.field} for each public field of the form; the prefix alone if there is no form.
     */
    public static Stream<String> getNestedFields(String prefix, Object dto) {
        if (dto == null) {
            return Stream.of(prefix);
        }
        return Arrays.stream(dto.getClass().getFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .map(Field::getName)
                .map(name -> prefix + "." + name);
    }
}
