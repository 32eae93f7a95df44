package com.dorvovan.oaf.apiv3;

public class DeviceEngine {
}
