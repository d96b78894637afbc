/*
 * Builds a tree of ASN.1 object identifiers in which each constant appends arcs to a parent
 * through branch. As a result, every value here starts with the arcs of baseVersion.
 */
package sdk.pendo.io.versions;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.asn1.ASN1ObjectIdentifier;

@Instrumented
public interface VersionConstants {
    /**
     * Interface fields are implicitly public static final and are initialized in declaration
     * order, so this root must stay above every constant derived from it.
     */
    ASN1ObjectIdentifier baseVersion = new ASN1ObjectIdentifier("0.4.0.127.0.7");

    /**
     * The result is 0.4.0.127.0.7.2.2.1, so version1 below becomes 0.4.0.127.0.7.2.2.1.1.
     */
    ASN1ObjectIdentifier coreVersion = baseVersion.branch("2.2.1");
    ASN1ObjectIdentifier version1 = coreVersion.branch("1");
    ASN1ObjectIdentifier version2 = coreVersion.branch("2");

    ASN1ObjectIdentifier version2Point2Point3 = baseVersion.branch("2.2.3");
    ASN1ObjectIdentifier version1Point1 = version2Point2Point3.branch("1");
    /**
     * This branches from version1Point1 rather than from the 2.2.3 node, giving
     * 0.4.0.127.0.7.2.2.3.1.1.
     */
    ASN1ObjectIdentifier version1Point2 = version1Point1.branch("1");
    ASN1ObjectIdentifier version2Point1 = version2Point2Point3.branch("2");
    ASN1ObjectIdentifier version1Point3 = version2Point1.branch("1");

    ASN1ObjectIdentifier version2Point2Point2 = baseVersion.branch("2.2.2");
    ASN1ObjectIdentifier version3 = version2Point2Point2.branch("1");
    ASN1ObjectIdentifier version3Step1 = version3.branch("1");
    ASN1ObjectIdentifier version3Step2 = version3.branch("2");
    ASN1ObjectIdentifier version3Step3 = version3.branch("3");
    ASN1ObjectIdentifier version3Step4 = version3.branch("4");
    ASN1ObjectIdentifier version3Step5 = version3.branch("5");
    ASN1ObjectIdentifier version3Step6 = version3.branch("6");

    ASN1ObjectIdentifier version4 = version2Point2Point2.branch("2");
    ASN1ObjectIdentifier version4Step1 = version4.branch("1");
    ASN1ObjectIdentifier version4Step2 = version4.branch("2");
    ASN1ObjectIdentifier version4Step3 = version4.branch("3");
    ASN1ObjectIdentifier version4Step4 = version4.branch("4");
    ASN1ObjectIdentifier version4Step5 = version4.branch("5");

    /**
     * This is a multi-arc branch taken straight from the root, giving 0.4.0.127.0.7.3.1.2.1.
     */
    ASN1ObjectIdentifier version3Point1Point2Point1 = baseVersion.branch("3.1.2.1");
}
