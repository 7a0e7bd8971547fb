package com.huawei.hms.networkkit.embedded;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static final int huawei_module_network_services = 2130837504;
    }

    public static final class string {
        private string() {
        }

        public static final int networkkit_httpdns_domain = 2131492955;
        public static final int spec_ip_0 = 2131492987;
        public static final int spec_ip_1 = 2131492988;
        public static final int spec_ip_2 = 2131492989;
    }
}
