/*
 * Callback interface receiving a list of Cliente objects.
 */
package wseemann.media.sensacion961.interfaces;

import java.util.ArrayList;

import wseemann.media.sensacion961.Models.Cliente;

public interface GetProfile {
    void SetProfile(ArrayList<Cliente> clientes);
}
