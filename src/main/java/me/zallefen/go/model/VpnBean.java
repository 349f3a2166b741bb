/*
 * Plain holder whose nested VpnDetail carries one server row: id, country, address_name, ssurl,
 * is_vip and ping. Each field has a getter and a setter that keep the field's own underscored
 * name.
 */
package me.zallefen.go.model;

public class VpnBean {
    /**
     * One row of the server list.
     */
    public static class VpnDetail {
        private int server_id;
        private String country;
        private String address_name;
        private String ssurl;
        private int is_vip;
        /**
         * Java zeroes int fields, so ping stays 0 until setPing is called. The same holds for
         * server_id and is_vip.
         */
        private int ping;

        public int getServer_id() {
            return server_id;
        }

        public void setServer_id(int server_id) {
            this.server_id = server_id;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getAddress_name() {
            return address_name;
        }

        public void setAddress_name(String address_name) {
            this.address_name = address_name;
        }

        public String getSsurl() {
            return ssurl;
        }

        public void setSsurl(String ssurl) {
            this.ssurl = ssurl;
        }

        public int getIs_vip() {
            return is_vip;
        }

        public void setIs_vip(int is_vip) {
            this.is_vip = is_vip;
        }

        public int getPing() {
            return ping;
        }

        public void setPing(int ping) {
            this.ping = ping;
        }
    }
}
