/*
 * Registers fifteen resource classes and three request filters with the JAX-RS runtime. Each is
 * given as a class, so the runtime creates the instances and fills their injected fields.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.connectorimport.ApplianceSettingsResource;
import com.zenmetor.ubiquitous.connectorimport.ApplicationsResource;
import com.zenmetor.ubiquitous.connectorimport.CertificatesResource;
import com.zenmetor.ubiquitous.connectorimport.ConnectorImportResource;
import com.zenmetor.ubiquitous.connectorimport.ConnectorResource;
import com.zenmetor.ubiquitous.connectorimport.ConnectorStatusResource;
import com.zenmetor.ubiquitous.connectorimport.DashboardResource;
import com.zenmetor.ubiquitous.connectorimport.DirectoriesResource;
import com.zenmetor.ubiquitous.connectorimport.EndpointResource;
import com.zenmetor.ubiquitous.connectorimport.EndpointTestResource;
import com.zenmetor.ubiquitous.connectorimport.LogResource;
import com.zenmetor.ubiquitous.connectorimport.SessionResource;
import com.zenmetor.ubiquitous.connectorimport.SetupSettingsResource;
import com.zenmetor.ubiquitous.connectorimport.SupportResource;
import com.zenmetor.ubiquitous.connectorimport.UpgradeResource;

import jakarta.ws.rs.core.Application;

import java.util.Set;

/**
 * The administration API: its resources, made for each request, and the filters that guard them.
 */
public class ApiApplication extends Application {
    @Override
    public Set<Class<?>> getClasses() {
        // Set.of throws IllegalArgumentException on a duplicate, so each class may appear only
        // once. Each filter is name-bound and runs only for resources or methods carrying its
        // marker. AuthorizedFilter's AUTHENTICATION priority puts it before the two AUTHORIZATION
        // filters, so a missing session answers 401 before any 409.
        return Set.of(
                ApplianceSettingsResource.class,
                ApplicationsResource.class,
                CertificatesResource.class,
                ConnectorImportResource.class,
                ConnectorResource.class,
                ConnectorStatusResource.class,
                DashboardResource.class,
                DirectoriesResource.class,
                EndpointResource.class,
                EndpointTestResource.class,
                LogResource.class,
                SessionResource.class,
                SetupSettingsResource.class,
                SupportResource.class,
                UpgradeResource.class,
                AuthorizedFilter.class,
                ConnectorSetupCompleteFilter.class,
                RequiresApplianceFilter.class);
    }
}
