/*
 * Declares the methods a device object exports over D-Bus, and the signals it can emit, as nested
 * classes. Callers act on the device through calls such as connect, stack, note_return and reset,
 * and read its state through status and the is_ queries. Each signal constructor hands the object
 * path and its payload values to DBusSignal, which builds the message body in that argument order,
 * and copies the same values into public final fields for receivers.
 */
package it.evvivel.bna.daemon;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Extending DBusInterface lets dbus-java export an implementing object and build remote proxies;
 * the nested signal classes take their D-Bus interface name from this enclosing interface.
 */
public interface DBusAcceptorConnector extends DBusInterface {
    public void connect (String port);
    public void disconnect ();
    public void stack();
    public void note_return();
    public void accept_notes(boolean accept);
    public void getData();
    public int status();
    public String device_serial_number();
    public boolean is_connected();
    public boolean is_cashBoxAttached();
    public void reset();
    public void flash(String filename);
    public void set_timeout(int seconds);
    public boolean is_cashBoxFull();
    public boolean is_cashBoxJammed();
    public boolean is_cashBoxFailed();
    public String device_state();
    public void clear_cashbox_total();

    /**
     * This signal and the other one-flag signals below send a single boolean as the whole body
     * after the path.
     */
    public static class stackerJammedErrorSignal extends DBusSignal{
	public final boolean jammed;
	public stackerJammedErrorSignal(String path, boolean _jammed) throws DBusException
	{
	    super(path, _jammed);
	    this.jammed = _jammed;
	}
    }
    
    public static class cheatedErrorSignal extends DBusSignal{
	public final boolean cheated;
	public cheatedErrorSignal(String path, boolean _cheated) throws DBusException
	{
	    super(path, _cheated);
	    this.cheated = _cheated;
	}
    }
    
    public static class communicationErrorSignal extends DBusSignal{
	public final boolean failed;
	public communicationErrorSignal(String path, boolean _failed) throws DBusException
	{
	    super(path, _failed);
	    this.failed = _failed;
	}
    }
    
    public static class connectedSignal extends DBusSignal{
	public final boolean connected;
	public connectedSignal(String path, boolean _connected) throws DBusException
	{
	    super(path, _connected);
	    this.connected = _connected;
	}
    }
    
    public static class cashBoxAttachedSignal extends DBusSignal{
	public final boolean attached;
	public cashBoxAttachedSignal(String path, boolean _attached) throws DBusException
	{
	    super(path, _attached);
	    this.attached = _attached;
	}
    }
    
    public static class stackedSignal extends DBusSignal{
	public final java.lang.Double value;  // FIXME: DBus non sa gestire i float! 
	public stackedSignal(String path, java.lang.Double _value) throws DBusException
	{
	    super(path, _value);
	    this.value = _value;
	}
    }
    
    public static class escrowSignal extends DBusSignal {
	public final java.lang.String country;
	public final java.lang.Double value;  // FIXME: DBus non sa gestire i float! 
	public final java.lang.Byte noteType;
	public final java.lang.Byte series;
	public final java.lang.Byte compatibility;
	public final java.lang.Byte Version;
	public escrowSignal(String path, java.lang.String _country, java.lang.Double _value,
		java.lang.Byte _noteType, java.lang.Byte _series, 
		java.lang.Byte _compatibility, java.lang.Byte _version ) throws DBusException
	{
	    // The super call fixes the order on the wire: country, value, noteType, series,
	    // compatibility, Version; the fields and this call must change together so receivers
	    // decode matching values.
	    super(path, _country, _value, _noteType, _series, _compatibility, _version);
	    this.country = _country;
	    this.value = _value;
	    this.noteType = _noteType;
	    this.series = _series;
	    this.compatibility = _compatibility;
	    this.Version = _version;
	}
    }
    
    /**
     * Two ints in body order: the new acceptorState, then originalState.
     */
    public static class statusChangedSignal extends DBusSignal {
	public final int acceptorState;
	public final int originalState;
	public statusChangedSignal(String path, int _state, int _origState) throws DBusException
	{
	    super(path, _state, _origState);
	    this.acceptorState = _state;
	    this.originalState = _origState;
	}
    }
    
    /**
     * Announces totalPackets; the progress signal below then carries one packet index per message.
     */
    public static class downloadStartSignal extends DBusSignal {
	public final int totalPackets;
	public downloadStartSignal(String path, int _total) throws DBusException
	{
	    super(path, _total);
	    this.totalPackets = _total;
	}
    }
    
    public static class downloadProgressSignal extends DBusSignal {
	public final int packetNumber;
	public downloadProgressSignal(String path, int _total) throws DBusException
	{
	    // The one int argument is sent and stored as packetNumber.
	    super(path, _total);
	    this.packetNumber = _total;
	}
    }
    
    public static class downloadRestartSignal extends DBusSignal {
	public downloadRestartSignal(String path) throws DBusException
	{
	    // Only the path reaches super, so the message has an empty body.
	    super(path);
	}
    }
    
    public static class downloadFinishSignal extends DBusSignal {
	public final boolean success;
	public downloadFinishSignal(String path, boolean _success) throws DBusException
	{
	    super(path, _success);
	    this.success = _success;
	}
    }
    
    public static class cashboxFullSignal extends DBusSignal {
	public final boolean full;
	public cashboxFullSignal(String path, boolean _full) throws DBusException
	{
	    super(path, _full);
	    this.full = _full;
	}
    }
    
    public static class cashboxStalledSignal extends DBusSignal {
	public final boolean stalled;
	public cashboxStalledSignal(String path, boolean _stalled) throws DBusException
	{
	    super(path, _stalled);
	    this.stalled = _stalled;
	}
    }
    
    public static class cashboxFailedSignal extends DBusSignal {
	public final boolean failed;
	public cashboxFailedSignal(String path, boolean _failed) throws DBusException
	{
	    super(path, _failed);
	    this.failed = _failed;
	}
    }
    
    public static class cashboxJammedSignal extends DBusSignal {
	public final boolean jammed;
	public cashboxJammedSignal(String path, boolean _jammed) throws DBusException
	{
	    super(path, _jammed);
	    this.jammed = _jammed;
	}
    }
    
    public static class bnfErrorSignal extends DBusSignal {
	public final boolean error;
	public bnfErrorSignal(String path, boolean _error) throws DBusException
	{
	    super(path, _error);
	    this.error = _error;
	}
    }
    
    
}
