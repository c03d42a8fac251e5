/*
 * Picks a serial driver for the first attached USB device whose vendor and product IDs match a
 * known chip, logging each device it checks. Only the driver's device is set here, so the caller
 * must still supply a connection before open.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbDevice

object DriverFactory {
    fun createDriver(devices: HashMap<String, UsbDevice>, log: Logger): GpsDriver {
        // Finding supported driver(s)
        for (device in devices) {
            val vendorId = device.value.vendorId
            val productId = device.value.productId
            log.log("USB device: ${device.key} vId: $vendorId pId: $productId")
            // FTDI
            if (vendorId == 0x0403 && productId == 0x6001) {
                log.log("Using Ftdi driver")
                val driver = FtdiDriver()
                driver.device = device.value
                return driver
            } else if (vendorId == 0x0403 && productId == 0x6015) {
                log.log("Using Ftdi driver")
                val driver = FtdiDriver()
                driver.device = device.value
                return driver
            }

            // Arduino
            if (vendorId == 0x2341 && productId == 0x0042) {
                log.log("Using Arduino Mega driver")
                val driver = ArduinoDriver()
                driver.device = device.value
                return driver
            }
            // Any other product under this vendor ID also gets ArduinoDriver, so the Mega check
            // above only changes the log text.
            if (vendorId == 0x2341) {
                log.log("Using Arduino driver")
                val driver = ArduinoDriver()
                driver.device = device.value
                return driver
            }

            // TEENSY
            if (vendorId == 0x16c0 && productId == 0x0483) {
                log.log("Using teensyduino driver")
                // Teensy boards share ArduinoDriver rather than having a driver of their own.
                val driver = ArduinoDriver()
                driver.device = device.value
                return driver

            } else if (vendorId == 0x10C4 && productId == 0xEA60) {
                // CP210x hardware
                log.log("Using cp210x driver")
                val driver = Cp210xDriver()
                driver.device = device.value
                return driver

            } else if (vendorId == 0x067b && productId == 0x2303) {
                // PL2303 hardware
                log.log("Using PL2303 driver")
                val driver = Pl2303Driver()
                driver.device = device.value
                return driver

            } else if (vendorId == 0x1A86 && productId == 0x7523) {
                // CH340 hardware
                log.log("Using CH340 driver")
                val driver = Ch340Driver()
                driver.device = device.value
                return driver

            }
        }
        // Reached for an empty map or when no device matched.
        return UnsupportedDriver()
    }
}
