package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.certificate.PemCertificateEncoder;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateInfo implements Configurable {

    public String serialNumber;
    
    public String serialNumberHex;

    public String subject;

    public List<RdnAttribute> subjectRdns;
    
    public String issuer;

    public List<RdnAttribute> issuerRdns;

    public DateTimeValue notBefore;

    public DateTimeValue notAfter;

    public String publicKeyDescription;

    public String signatureAlgorithm;

    public List<SubjectAltName> sans;

    public String fingerprintSha1Hex;

    public String fingerprintSha256Hex;

    public boolean isExpired;

    public boolean isCa;

    public String pem;

    public CertificateUsages usages;

    public boolean hasKey;

    public boolean hasExportableKey;

    public String keyPem;

    private static final String[] strings;

    // Decodes the class's string table, stored as two encoded parts.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int length = "".length();
        char chunkLength = '\u0007';
        int index = -1;
        int key = 44;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < length) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            length = "".length();
            chunkLength = '\b';
            index = -1;
            key = 48;
            secondPart = true;
        }
        strings = decoded;
    }

    public static CertificateInfo fromX509Certificate(X509Certificate cert, Instant now, TimeZone timeZone) {

        try {

            var md1 = MessageDigest.getInstance(strings[2]);
            var md256 = MessageDigest.getInstance(strings[0]);

            var info = new CertificateInfo();
            info.serialNumber = cert.getSerialNumber().toString();
            info.serialNumberHex = HexFormat.of().formatHex(cert.getSerialNumber().toByteArray());
            info.subject = cert.getSubjectX500Principal().toString();
            info.subjectRdns = rdnsFromX500Name(cert.getSubjectX500Principal().getName());
            info.issuer = cert.getIssuerX500Principal().toString();
            info.issuerRdns = rdnsFromX500Name(cert.getIssuerX500Principal().getName());
            info.notBefore = DateTimeValue.newInstance(cert.getNotBefore().toInstant(), now, timeZone);
            info.notAfter = DateTimeValue.newInstance(cert.getNotAfter().toInstant(), now, timeZone);
            info.publicKeyDescription = publicKeyDescription(cert);
            info.signatureAlgorithm = cert.getSigAlgName();

            info.sans = new ArrayList<>();
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    int type = (int) san.get(0);
                    Object value = san.get(1);
                    switch (type) {
                    case GeneralName.iPAddress:
                        if (value instanceof String stringValue) {
                            info.sans.add(new SubjectAltName(strings[4], stringValue));
                        }
                        break;
                    case GeneralName.dNSName:
                        if (value instanceof String stringValue) {
                            info.sans.add(new SubjectAltName(strings[5], stringValue));
                        }
                    default:
                    }
                }
            }

            info.fingerprintSha1Hex = HexFormat.of().formatHex(md1.digest(cert.getEncoded()));
            info.fingerprintSha256Hex = HexFormat.of().formatHex(md256.digest(cert.getEncoded()));

            info.isExpired = now.isAfter(cert.getNotAfter().toInstant());
            info.isCa = (cert.getBasicConstraints() >= 0) & 0x01 != 0;

            var x509Encoder = new PemCertificateEncoder();

            info.pem = x509Encoder.encode(cert);

            return info;

        }
        catch (GeneralSecurityException e) {

            throw new RuntimeException(e);
        }
    }

    private static List<RdnAttribute> rdnsFromX500Name(String name) {

        var rdns = new ArrayList<RdnAttribute>();
        var x500Name = new X500Name(name);

        for (var rdn : x500Name.getRDNs()) {
            for (var i = 0; i < rdn.size(); ++i) {

                var raw = BCStyle.INSTANCE.oidToDisplayName(rdn.getTypesAndValues()[i].getType());
                var display = AttributeLabels.displayNameFor(raw);

                rdns.add(new RdnAttribute(
                    BCStyle.INSTANCE.oidToDisplayName(rdn.getTypesAndValues()[i].getType()),
                    display,
                    rdn.getTypesAndValues()[i].getValue().toString()));
            }
        }

        return rdns;
    }

    private static String publicKeyDescription(X509Certificate cert) {

        var key = cert.getPublicKey();

        return switch (key) {

            case RSAPublicKey rsa -> {
                var alg = rsa.getAlgorithm();
                var mod = rsa.getModulus().bitLength();
                yield strings[3].formatted(alg, mod);
            }

            case DSAPublicKey dsa -> {
                var alg = dsa.getAlgorithm();
                var mod = dsa.getParams().getP().bitLength();
                yield strings[6].formatted(alg, mod);
            }

            case ECPublicKey ec -> {
                var alg = ec.getAlgorithm();
                var mod = ec.getParams().getCurve().getField().getFieldSize();
                yield strings[6].formatted(alg, mod);
            }

            case EdECPublicKey ed -> {
                var alg = ed.getAlgorithm();
                var curve = ed.getParams().getName();
                yield strings[1].formatted(alg, curve);
            }

            default -> cert.getPublicKey().getAlgorithm();
        };
    }
}
