/*
 * Stand-in for the maker's Access client library: reads the Access root certificate.
 */
package org.jalrenor.access.client.cert;

import java.security.cert.Certificate;

public interface CertClient {

    Certificate getRootCertificate();
}
