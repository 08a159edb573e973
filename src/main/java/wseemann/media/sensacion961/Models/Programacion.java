/*
 * Serializable pair of strings, texto and imagen, with no behaviour.
 */
package wseemann.media.sensacion961.Models;

import java.io.Serializable;

public class Programacion implements Serializable {
    public String texto;
    public String imagen;
}
