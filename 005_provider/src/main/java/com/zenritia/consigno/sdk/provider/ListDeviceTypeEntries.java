package com.zenritia.consigno.sdk.provider;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.Daemon;
import com.zenritia.consigno.sdk.core.cli.DaemonUtils;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.cli.IDaemonExecutable;
import com.zenritia.consigno.sdk.core.devices.DeviceContent;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.devices.IInspectableDevice;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * CLI + Daemon operation that list the entries available for a given device
 * type
 *
 */
@CLI(name = "listdevices", args = false, desc = "Lists the entries in a device type")
@Daemon(uri = "consigno-provider", action = "listDevices", exchangeType = Map.class)
public class ListDeviceTypeEntries implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

	/**
	 * Get a logger instance for this class
	 */
	private static final Logger logger = LoggerFactory.getLogger(ListDeviceTypeEntries.class);

	/**
	 * Device type to list the entries for
	 */
	@CLIOption(name = "devicetype", required = true)
	String deviceType;

	/**
	 * Optional device to pass to the factory
	 */
	@CLIOption(name = "device", required = false)
	String device;

	/**
	 * Reference to the device factory registry
	 */
	@Autowired
	DeviceFactoryRegistry deviceRegistryFactory;

	/**
	 * Daemon entry point
	 *
	 * @param anInput Map value received from the daemon. Must contain a keyword
	 *            "deviceType". The optional property "device" will be read as well.
	 * @return The ActionResponse containing the entries of the device
	 * @throws SdkException Exception thrown on errors
	 */
	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		// Both fields are overwritten on every call, so a daemon call never reuses the device type
		// or device of an earlier request. "deviceType" must be present, while "device" may be
		// absent and is then passed on as whatever getProperty returns.
		deviceType = (String) DaemonUtils.getRequiredProperty(anInput, "deviceType");
		device = (String) DaemonUtils.getProperty(anInput, "device");

		return execute();
	}

	/**
	 * CLI entry point. Lists the entries for the configured device type and
	 * device.
	 *
	 * @return The ActionResponse containing the entries if successful or the
	 *         Exception detailing what occurred otherwise
	 */
	public ActionResponse execute() {
		// Every SdkException is turned into an error ActionResponse, so callers of execute never
		// see a thrown SdkException.
		try {

			DeviceContent[] content = listDevice(deviceType, device);

			return new ActionResponse(content);

		} catch (SdkException e1) {
			return new ActionResponse(e1);
		}
	}

	/**
	 * Creates the device of said type and inspects its entries
	 *
	 * @param aDeviceType Type of the device to inspect
	 * @param aDevice     Device passed to the factory
	 * @return Array of {@link DeviceContent} found in the device
	 * @throws SdkException if anything goes wrong while creating or inspecting
	 */
	public DeviceContent[] listDevice(String aDeviceType, String aDevice) throws SdkException {

		// The factory is used without a null check, so the registry decides what happens for an
		// unknown device type.
		IDeviceFactory deviceFactory = deviceRegistryFactory.getFactory(aDeviceType);

		IDevice dev;
		// A creation failure is rethrown as DEVICE_INIT_ERROR with the original exception as its
		// cause, so all failures in this method share that one error code.
		try {
			dev = deviceFactory.createDevice(aDevice);
		} catch (SdkException e) {
			throw new SdkException(SdkError.DEVICE_INIT_ERROR, e);
		}

		// Only inspectable devices can list entries. Any other device is logged and rejected with
		// the same DEVICE_INIT_ERROR as a failed creation.
		if (!(dev instanceof IInspectableDevice)) {
			logger.error("Device {} of type {} does not implement IInspectableDevice. Entries cannot be listed.", aDevice,
					aDeviceType);

			throw new SdkException(SdkError.DEVICE_INIT_ERROR);
		}

		IInspectableDevice d = (IInspectableDevice) dev;

		DeviceContent[] contents;
		// Inspection failures are also reported as DEVICE_INIT_ERROR, so callers cannot tell from
		// the code alone which step failed.
		try {
			contents = d.inspect();
		} catch (SdkException e) {
			throw new SdkException(SdkError.DEVICE_INIT_ERROR, e);
		}

		return contents;
	}

}
