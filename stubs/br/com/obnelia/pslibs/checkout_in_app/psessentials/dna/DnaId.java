/*
 * Stand-in for the payment SDK's device identification (DNA) id.
 */
package br.com.obnelia.pslibs.checkout_in_app.psessentials.dna;

public class DnaId {

    private final String id;

    public DnaId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
