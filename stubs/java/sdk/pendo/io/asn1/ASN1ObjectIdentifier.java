// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the members versions/VersionConstants calls.
package sdk.pendo.io.asn1;

public class ASN1ObjectIdentifier {
    private final String id;

    public ASN1ObjectIdentifier(String id) {
        this.id = id;
    }

    public ASN1ObjectIdentifier branch(String branchId) {
        return new ASN1ObjectIdentifier(id + "." + branchId);
    }
}
