/*
 * A dated news entry with a title, link and logo, held in public fields that can be filled by
 * name.
 */
package com.raltalix.quavovel.fabi.dto;

import java.util.Date;

public class News2 {
    public String Titolo, Link, Logo;
    public Date Data;

    public Date getData() {
        return Data;
    }

    public void setLogo(String logo) {
        Logo = logo;
    }
}
