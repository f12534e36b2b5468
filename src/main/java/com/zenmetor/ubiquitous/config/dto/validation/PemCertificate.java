/*
 * Bean Validation constraint checked by CertificateValidator; it may annotate a field or a type
 * use, such as the element type of a collection, and stays available at runtime for validation.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.CertificateValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CertificateValidator.class)
public @interface PemCertificate {
    String message() default "Certificate must be a valid X.509 PEM certificate";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
