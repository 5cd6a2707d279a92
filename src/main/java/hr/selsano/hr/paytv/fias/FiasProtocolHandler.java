/*
 * Bridges a FIAS-style link, whose packets carry a two-letter command and two-letter field codes,
 * to a pay-TV database. The Netty thread enters through channelRead. It answers link LS and LA
 * packets itself, interrupts the worker on LE, and queues everything else in rxQueue. FiasLink is
 * the worker thread. It first runs the handshake, which waits for LD, LR and LA and fills records
 * from the LR packets. It then loops: it polls the database for requests to turn into outgoing
 * packets and handles queued inbound packets (DR, XL, XD, XR, XC, PS, RE). The packet builders
 * consult records, so they depend on the handshake having filled it.
 */
package hr.selsano.hr.paytv.fias;

import hr.selsano.hr.paytv.AppContext;
import hr.selsano.hr.paytv.db.DatabaseErrorException;
import hr.selsano.hr.paytv.db.PayTvDbHandler;
import hr.selsano.hr.paytv.db.entity.SPTV_VPROGRAMA;
import hr.selsano.hr.paytv.db.entity.TPTV_PORUKE;
import hr.selsano.hr.paytv.db.entity.TPTV_ZAHTJEVI;
import hr.selsano.hr.paytv.db.entity.T_GOSTI;
import hr.selsano.hr.paytv.db.entity.V_DbResync;
import hr.selsano.hr.paytv.db.entity.V_GuestBill;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Marked sharable, yet ctx, rxQueue, records and fiasLink each hold the state of one connection,
 * so the channel that most recently became active owns them.
 */
@ChannelHandler.Sharable
public class FiasProtocolHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Maps a record id such as "GI" to the FiasRecord built from an LR packet's FL field list.
	 * Builders emit an optional field only when its code is in that record's list.
	 */
	private HashMap<String,FiasRecord> records = new HashMap<>();

	final Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");
	private ChannelHandlerContext ctx = null;
	/**
	 * Set true by the worker once LD, LR and LA have all arrived. channelRead reads it to choose
	 * between an LA and an LS reply, and start, stop and worker exit reset it.
	 */
	Boolean linkActivated = false;
	/**
	 * Seconds that waitForPacket waits; the constructor overwrites the default from AppContext.
	 */
	Integer timeout = 3;
	Integer maxRetries = 3;
	/**
	 * Used only for parsing PS posting amounts; XI and XB format amounts with AppContext's decimal
	 * places instead.
	 */
	int decimalPlaces = 2;
	/**
	 * Concurrent because the Netty thread adds and the worker polls. It is cleared on
	 * channelActive so a new connection never sees packets left over from the previous one.
	 */
	ConcurrentLinkedQueue<FiasPacket> rxQueue = new ConcurrentLinkedQueue<>();
	private FiasLink fiasLink = null;
	private PayTvDbHandler db;

	/**
	 * Six-digit year-month-day and hour-minute-second stamps used for DA and TI fields. dateFormat
	 * also renders GA and GD dates through getValidField(Date).
	 */
	static final SimpleDateFormat dateFormat = new SharedDateFormat("yyMMdd");
	static final SimpleDateFormat timeFormat = new SharedDateFormat("HHmmss");

	/**
	 * The formats are shared by the network thread and the link threads, so each format call holds
	 * the formatter.
	 */
	private static class SharedDateFormat extends SimpleDateFormat {

		SharedDateFormat(String pattern) {
			super(pattern);
		}

		/**
		 * DateFormat.format(Date) delegates to this three-argument overload, so locking here
		 * serializes every format call this class makes on the shared instances.
		 */
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	}

	/**
	 * The timeout from AppContext replaces the field default of 3 seconds.
	 */
	public FiasProtocolHandler(PayTvDbHandler db, int decimalPlaces) {
		timeout = AppContext.getContext().getTimeOut();
		this.db = db;
		this.decimalPlaces = decimalPlaces;
	}


	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);

		this.ctx = ctx;
		rxQueue.clear();
		appLogger.info("Uspostavljena je veza sa klijentom " + ctx.channel().remoteAddress());


		linkActivated = false;
		startFiasLink();


	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// ctx is cleared before the worker is stopped so that sendPacket drops packets and
		// waitForPacket returns at once. The log line uses the parameter, which is still valid.
		super.channelInactive(ctx);
		
		this.ctx = null;
		appLogger.info("Prekinuta je veza sa " + ctx.channel().remoteAddress());
		stopFiasLink();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {

		FiasPacket packet = (FiasPacket) msg;


		// LS is answered here rather than queued. An active link replies LA; otherwise it echoes
		// LS, and that echo drives the handshake when AppContext's send-LS flag is off and the
		// worker only waits.
		if (packet.getCmd().equalsIgnoreCase("LS")) {

			if (linkActivated) {
				sendPacket(LA());
			} else {
				sendPacket(LS());
			}
		} else if (packet.getCmd().equalsIgnoreCase("LE")) {
			// Interrupting makes the worker's next sleep throw InterruptedException. The worker
			// then leaves its loop, sends LE and closes the channel.
			if (null != fiasLink) {
				if (fiasLink.isAlive()) fiasLink.interrupt();
			}

		} else if (packet.getCmd().equalsIgnoreCase("LA")) {

			// Once the link is active, LA is answered directly. Before activation it must reach
			// the worker, because it completes the LD/LR/LA bit mask.
			if (linkActivated) {
				sendPacket(LA());
			} else {
				rxQueue.add(packet);
			}

		} else {
				rxQueue.add(packet);
		}

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();

	}

	/**
	 * Clears the running flag, then interrupts so that a worker blocked in sleep wakes up, and
	 * joins so no two workers overlap. The join blocks the calling thread, here the event loop,
	 * until the worker has sent LE and exited.
	 */
	private void stopFiasLink() {
		linkActivated = false;
		if (null == fiasLink) return;
		appLogger.info("Zaustavljanje veze");
		fiasLink.stopLink();
		if (fiasLink.isAlive()) {
			fiasLink.interrupt();
			try {
				fiasLink.join();
			} catch (InterruptedException e) {
			}
		}
			
		appLogger.info("Veza je zaustavljena");
		fiasLink = null;
	}

	/**
	 * Always replaces the current worker and returns only after the new thread reports alive.
	 */
	private void startFiasLink() throws InterruptedException {

		stopFiasLink();
		fiasLink = new FiasLink(); 
		fiasLink.start();
		
		while (!fiasLink.isAlive()) {
			Thread.onSpinWait();
		}
	}

	/**
	 * Synchronized because the Netty thread and the worker both write. A null packet (XL or XD for
	 * a request without a message) and a null ctx (disconnected) are both silently dropped.
	 */
	private synchronized void sendPacket(FiasPacket packet) {

		if (null == packet) return;
		if (null != ctx) {
			ctx.writeAndFlush(packet);
		}
	}

	/**
	 * Busy-polls the queue until the deadline. For example, with a timeout of 3 the deadline is
	 * now + 3000 ms. Returns null on timeout or disconnect, and the handshake treats null as the
	 * cue to resend LS.
	 */
	private FiasPacket waitForPacket() {

		long timer = timeout.intValue() * 1000L + System.currentTimeMillis();

		while (System.currentTimeMillis() < timer && null != ctx) {
			FiasPacket packet = getPacket();
			if (null != packet) return packet;
		}
		return null;
	}

	private FiasPacket getPacket() {

		if (rxQueue.isEmpty()) return null;
		return rxQueue.poll();
	}

	/**
	 * Carries only DA and TI taken from the current time. LA, LE, DS and DE below are built the
	 * same way and differ only in the command.
	 */
	private FiasPacket LS() {

		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("LS");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}


	private FiasPacket LA() {

		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("LA");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * Sent during the handshake when LD carries an RT field; A1 holds the version string passed
	 * in.
	 */
	private FiasPacket LC(String pmsVersion) {

		FiasPacket packet = new FiasPacket();

		packet.setCmd("LC");
		packet.getFields().put("A1",pmsVersion);
		return packet;
	}

	/**
	 * Sent by the worker as the last packet before it closes the channel.
	 */
	private FiasPacket LE() {

		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("LE");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * DS and DE bracket a database resync answer to DR, with one DbResync packet per guest row in
	 * between.
	 */
	private FiasPacket DS() {

		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("DS");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	private FiasPacket DE() {

		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("DE");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * A row with no guest number becomes a GO for that room, whose G# then renders as "". Any
	 * other row becomes a GI carrying guest details. Each optional field appears only if the
	 * peer's record lists its code.
	 */
	private FiasPacket DbResync(V_DbResync guestData) {

		FiasPacket packet = new FiasPacket();
		Date now = new Date();
		FiasRecord record;

		if (null == guestData.getRbr_gosta()) {

			packet.setCmd("GO");
			record = records.get("GO");
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN",getValidField(guestData.getSifra()));
			}
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#",getValidField(guestData.getRbr_gosta()));
			}

		} else {

			record = records.get("GI");
			packet.setCmd("GI");
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN",getValidField(guestData.getSifra()));
			}
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#",getValidField(guestData.getRbr_gosta()));
			}
			// With both GN and GF listed, surname goes to GN and given name to GF. With only one
			// listed, GN gets "Surname Given". For example, "Surname " and "Given" give "Surname
			// Given". Only the surname is trimmed.
			if (record.getFields().contains("GN")) {
				if (record.getFields().contains("GF")) {
					packet.getFields().put("GN",getValidField(guestData.getPrezime()));
					packet.getFields().put("GF",getValidField(guestData.getIme()));
				} else {
					packet.getFields().put("GN",getValidField(guestData.getPrezime()).trim() + " " + getValidField(guestData.getIme()));
				}
			} else if (record.getFields().contains("GF")) {
				packet.getFields().put("GN",getValidField(guestData.getPrezime()).trim() + " " + getValidField(guestData.getIme()));			
			}

			// A0 is written alongside TV and is "1" only when the rights code equals TX, ignoring
			// case.
			if (null != guestData.getRights()) {
				if (record.getFields().contains("TV")) {
					packet.getFields().put("TV",guestData.getRights());

					if (guestData.getRights().equalsIgnoreCase("TX")) {
						packet.getFields().put("A0","1");
					} else {
						packet.getFields().put("A0","0");
					}
				}
			}
			// The guest's language is used only when non-null and non-empty; otherwise the
			// AppContext default is used.
			if (record.getFields().contains("GL")) {
				if (isValidField(guestData.getJezik())) {
					packet.getFields().put("GL", guestData.getJezik());
				} else {
					packet.getFields().put("GL", AppContext.getContext().getDefaultLanguage());
				}
			}
			if (record.getFields().contains("GD")) {
				packet.getFields().put("GD",getValidField(guestData.getDat_odlaska()));
			}
			if (record.getFields().contains("GT")) {
				packet.getFields().put("GT",getValidField(guestData.getTitula()));
			}
			if (record.getFields().contains("G+")) {
				packet.getFields().put("G+", "");
			}
			if (record.getFields().contains("NP")) {
				packet.getFields().put("NP", "N");
			}
		}

		// GA, GS, WS and SF apply to both GO and GI. GS is "Y" only for a TRUE share flag, and
		// null or false give "N".
		if (record.getFields().contains("GA")) {
			packet.getFields().put("GA",getValidField(guestData.getDat_dolaska()));
		}
		if (record.getFields().contains("GS")) {
			if (null == guestData.getShare_flag()) {
				packet.getFields().put("GS", "N");
			} else {
				if (guestData.getShare_flag()) {
					packet.getFields().put("GS", "Y");
				} else {
					packet.getFields().put("GS", "N");
				}
			}
		}
		if (record.getFields().contains("WS")) {
			packet.getFields().put("WS",getWorkstation());
		}
		if (record.getFields().contains("SF")) {
			packet.getFields().put("SF","");
		}

		// DA and TI are always added, whatever the record lists.
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA", date);
		packet.getFields().put("TI", time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * Builds one bill line. DA and TI come from the item's own date, not the current time, and DC,
	 * F# and FD are fixed values.
	 */
	private FiasPacket XI(String room, String guest, V_GuestBill item) {
	
		FiasRecord record = records.get("XI");
		FiasPacket packet = new FiasPacket();

		packet.setCmd("XI");
		String date = dateFormat.format(item.getDatum());
		String time = timeFormat.format(item.getDatum());

		if (record.getFields().contains("RN")) {
			packet.getFields().put("RN", getValidField(room));
		}
		if (record.getFields().contains("G#")) {
			packet.getFields().put("G#", getValidField(guest));
		}
		if (record.getFields().contains("BD")) {
			packet.getFields().put("BD", item.getOpis());
		}
		if (record.getFields().contains("BI")) {
			packet.getFields().put("BI", FiasPacket.FormatAmmount(item.getIznos(), AppContext.getContext().getDecimalPlaces()));
		}
		if (record.getFields().contains("DC")) {
			packet.getFields().put("DC", "0001");
		}
		if (record.getFields().contains("F#")) {
			packet.getFields().put("F#", "1");
		}
		if (record.getFields().contains("FD")) {
			packet.getFields().put("FD", "Y");
		}

		packet.getFields().put("DA", date);
		packet.getFields().put("TI", time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * Closes a bill listing with the summed total in BA and AS "OK".
	 */
	private FiasPacket XB(String room, String guestNo, double total) {
	
		FiasRecord record = records.get("XB");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("XB");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);

		if (record.getFields().contains("BA")) {
			packet.getFields().put("BA", FiasPacket.FormatAmmount(total, AppContext.getContext().getDecimalPlaces()));
		}
		if (record.getFields().contains("RN")) {
			packet.getFields().put("RN", getValidField(room));
		}
		if (record.getFields().contains("G#")) {
			packet.getFields().put("G#", getValidField(guestNo));
		}
		if (record.getFields().contains("AS")) {
			packet.getFields().put("AS", "OK");
		}

		packet.getFields().put("DA", date);
		packet.getFields().put("TI", time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * Answers every remote check-out request with AS "UR" and a refusal text in CT.
	 */
	private FiasPacket XC(String room, String guest) {
	
		FiasRecord record = records.get("XC");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("XC");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);

		if (record.getFields().contains("RN")) {
			packet.getFields().put("RN", getValidField(room));
		}
		if (record.getFields().contains("G#")) {
			packet.getFields().put("G#", getValidField(guest));
		}
		if (record.getFields().contains("CT")) {
			packet.getFields().put("CT", "Remote Check-out does not allowed");
		}
		if (record.getFields().contains("AS")) {
			packet.getFields().put("AS", "UR");
		}

		packet.getFields().put("DA", date);
		packet.getFields().put("TI", time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * Builds a GI or GC from a database request using the record named by cmd. With a guest, it
	 * fills identity, program rights, language and stay dates. Without one, listed guest fields
	 * become empty, except GL, which takes the default language. GC additionally carries RO.
	 */
	private FiasPacket GI_GC(TPTV_ZAHTJEVI zah, String cmd) throws DatabaseErrorException {

		FiasRecord record = records.get(cmd);
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd(cmd);
		appLogger.info("Record: " + cmd + ":" + records.get(cmd).getFields().toString() );

		if (null != zah.getMptvTv()) {
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN",getValidField(zah.getMptvTv().getSifra()));
			}
		}
		if (null != zah.getGost()) {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#",getValidField(zah.getGost().getRbr()));
			}
			if (record.getFields().contains("GN")) {
				if (record.getFields().contains("GF")) {
					packet.getFields().put("GN",getValidField(zah.getGost().getPrezime()));
					packet.getFields().put("GF",getValidField(zah.getGost().getIme()));
				} else {
					// Same name rule as DbResync, except that both parts are trimmed and, when
					// only GF is listed, the combined name goes into GF.
					packet.getFields().put("GN",getValidField(zah.getGost().getPrezime()).trim() + " " + getValidField(zah.getGost().getIme()).trim());
				}
			} else if (record.getFields().contains("GF")) {
				packet.getFields().put("GF",getValidField(zah.getGost().getPrezime()).trim() + " " + getValidField(zah.getGost().getIme()));			
			}
			// A null guest program link, or a null result from the database, lands in the catch.
			// The catch logs which link was missing and sends A0 as "0" without TV.
			try {

				String vrstaPrograma = getValidField( db.getVrstaPrograma(zah.getGost().getSptvVPrograma().getId()) );
				if (record.getFields().contains("TV")) {
					packet.getFields().put("TV", vrstaPrograma );
				}
				if (record.getFields().contains("A0")) {
					if (vrstaPrograma.equalsIgnoreCase("TX")) {
						packet.getFields().put("A0","1");
					} else {
						packet.getFields().put("A0","0");
					}
				}
			} catch (NullPointerException npe) {
				T_GOSTI gost = zah.getGost();
				if (gost == null) {
					appLogger.warning("Nije pronađen gost iz zahtjeva");
				} else {
					SPTV_VPROGRAMA program = gost.getSptvVPrograma();
					if (program == null) {
						appLogger.warning("Nije pronađena vrsta programa gosta");
					} else {
						appLogger.warning("Gost nema definiranu vrstu programa");
					}
				}

				if (record.getFields().contains("A0")) {
					packet.getFields().put("A0","0");
				}
			}

			if (record.getFields().contains("GL")) {
				if (null != zah.getGost().getSjezici()) {
					packet.getFields().put("GL", getValidField(zah.getGost().getSjezici().getOznaka()));					
				} else {
					packet.getFields().put("GL", AppContext.getContext().getDefaultLanguage());
				}
			} 
			if (record.getFields().contains("GA")) {
				packet.getFields().put("GA",getValidField(zah.getGost().getDat_dolaska_u_sj()));
			} 
			if (record.getFields().contains("GD")) {
				packet.getFields().put("GD",getValidField(zah.getGost().getDat_odlaska()));
			} 
			if (record.getFields().contains("GT")) {
				packet.getFields().put("GT",getValidField(zah.getGost().getTitula()));
			}
		} else {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#", "");
			}
			if (record.getFields().contains("GN")) {
				packet.getFields().put("GN","");
			}
			if (record.getFields().contains("GF")) {
				packet.getFields().put("GF","");			
			}
			if (record.getFields().contains("TV")) {
				packet.getFields().put("TV","");
			}
			if (record.getFields().contains("A0")) {
				packet.getFields().put("A0", "");
			}
			if (record.getFields().contains("GL")) {
				packet.getFields().put("GL", AppContext.getContext().getDefaultLanguage());
			} 
			if (record.getFields().contains("GA")) {
				packet.getFields().put("GA","");
			} 
			if (record.getFields().contains("GD")) {
				packet.getFields().put("GD","");
			} 
			if (record.getFields().contains("GT")) {
				packet.getFields().put("GT","");
			}
		}

		if (record.getFields().contains("GS")) {
			if (getValidField(zah.getShare_flag())) {
				packet.getFields().put("GS", "Y");
			} else {
				packet.getFields().put("GS", "N");
			}
		}
		
		// The unbraced if on RO governs the whole following if/else, so RO is written only when
		// listed, using the old room code or "".
		if (cmd.equalsIgnoreCase("GC")) {
			if (record.getFields().contains("RO"))
				if (null != zah.getMptvTvOld()) {
					packet.getFields().put("RO", getValidField(zah.getMptvTvOld().getSifra()));
				} else {
					packet.getFields().put("RO", "");
				}
		}

		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		if (record.getFields().contains("WS")) {
			packet.getFields().put("WS",getWorkstation());
		}

		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * Guest-out from a request: room, guest number, share flag and workstation, each only if
	 * listed.
	 */
	private FiasPacket GO(TPTV_ZAHTJEVI zah) {

		FiasRecord record = records.get("GO");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("GO");
		appLogger.info("Record: GO:" + records.get("GO").getFields().toString() );

		if (null != zah.getMptvTv()) {
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN",zah.getMptvTv().getSifra());
			}
		}
		if (null != zah.getGost()) {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#",getValidField(zah.getGost().getRbr()));
			}
		} else {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#", "");
			}
		}

		if (record.getFields().contains("GS")) {
			if (getValidField(zah.getShare_flag())) {
				packet.getFields().put("GS", "Y");
			} else {
				packet.getFields().put("GS", "N");
			}
		}

		if (record.getFields().contains("WS")) {
			packet.getFields().put("WS",getWorkstation());
		}

		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	/**
	 * A request without a linked message is logged and recorded under code 9001 through
	 * insertPtvPog. The method then returns null, which sendPacket ignores. MI carries the message
	 * number and MT its text.
	 */
	private FiasPacket XL(TPTV_ZAHTJEVI zah) throws DatabaseErrorException {

		TPTV_PORUKE poruka = zah.getTptvPoruke();
		if (null == poruka) {
			appLogger.severe("Neispravan zahtjev: " + zah.toString());
			db.insertPtvPog("9001", "Neispravan zahtjev: " + zah.toString());
			return null; 
		}
		
		FiasRecord record = records.get("XL");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("XL");
		appLogger.info("Record: XL:" + records.get("XL").getFields().toString() );

		if (null != zah.getMptvTv()) {
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN",getValidField(zah.getMptvTv().getSifra()));
			}
		} else {
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN", "");
			}
		}
		if (null != zah.getGost()) {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#",getValidField(zah.getGost().getRbr()));
			}
		} else {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#", "");
			}
		}

		if (record.getFields().contains("MI")) {
			packet.getFields().put("MI",getValidField(poruka.getRbr()));
		}

		if (record.getFields().contains("MT")) {
			packet.getFields().put("MT",getValidField(poruka.getTekst()));
		}
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}	

	/**
	 * Same null handling as XL, but the log description is cut to its first 79 characters. For
	 * example, a 200-character text becomes 79 characters, while a 50-character text stays whole.
	 */
	private FiasPacket XD(TPTV_ZAHTJEVI zah) throws DatabaseErrorException {

		TPTV_PORUKE poruka = zah.getTptvPoruke();
		if (null == poruka) {
			appLogger.severe("Neispravan zahtjev: " + zah.toString());
			String opis = zah.toString();
			db.insertPtvPog("9001", opis.substring(0, Math.min(79, opis.length())));
			return null; 
		}
		
		FiasRecord record = records.get("XD");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("XD");
		appLogger.info("Record: XD:" + records.get("XD").getFields().toString() );

		if (null != zah.getMptvTv()) {
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN",getValidField(zah.getMptvTv().getSifra()));
			}
		} else {
			if (record.getFields().contains("RN")) {
				packet.getFields().put("RN", "");
			}
		}
		if (null != zah.getGost()) {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#",getValidField(zah.getGost().getRbr()));
			}
		} else {
			if (record.getFields().contains("G#")) {
				packet.getFields().put("G#", "");
			}
		}

		if (record.getFields().contains("MI")) {
			packet.getFields().put("MI",getValidField(poruka.getRbr()));
		}

		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}		

	/**
	 * Negative posting answer: AS "UR" with the error text in CT.
	 */
	private FiasPacket PAError(String room, String error) {

		FiasRecord record = records.get("PA");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("PA");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		if (record.getFields().contains("RN")) {
			packet.getFields().put("RN", getValidField(room));
		}
		if (record.getFields().contains("CT")) {
			packet.getFields().put("CT", error);
		}
		if (record.getFields().contains("AS")) {
			packet.getFields().put("AS", "UR");
		}

		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}



	/**
	 * Positive posting answer: AS "OK" and the posting sequence echoed in P#.
	 */
	private FiasPacket PAOk(String room, String pos) {


		FiasRecord record = records.get("PA");
		FiasPacket packet = new FiasPacket();
		Date now = new Date();

		packet.setCmd("PA");
		String date = dateFormat.format(now);
		String time = timeFormat.format(now);
		if (record.getFields().contains("RN")) {
			packet.getFields().put("RN", room);
		}
		if (record.getFields().contains("P#")) {
			packet.getFields().put("P#", getValidField(pos));
		}
		if (record.getFields().contains("AS")) {
			packet.getFields().put("AS", "OK");
		}
		packet.getFields().put("DA",date);
		packet.getFields().put("TI",time);
		packet.setValid(true);

		return packet;
	}

	private String getWorkstation() {


		return AppContext.getContext().getWorkstation();
	}

	/**
	 * Each pass of the outer loop ensures the database is open, sleeps 10 ms and runs the
	 * handshake while the link is inactive. It then checks for at most one database request, when
	 * its timer is due, and handles at most one queued inbound packet.
	 */
	private class FiasLink extends Thread {

		/**
		 * Cleared by stopLink; every loop of run re-checks it through checkLink.
		 */
		private Boolean running = true;
		public void run() {

			long checkDbRequestTime = System.currentTimeMillis();
			running = true;
			appLogger.info("Pokrenut je thread: " + this.getName());

			while (checkLink()) {
				try {

					// Reopens the database on every pass where it is found closed.
					if (!db.isOpened()) {db.init();}
					Thread.sleep(10);
					// bit 1: LD, bit 2: LR, bit 4: LA
					int LdLrLa = 0;
					while (!linkActivated) {

						// Sends LS first only when AppContext asks for it; otherwise the handshake
						// relies on channelRead echoing the peer's LS.
						if (!checkLink()) break;
						if (AppContext.getContext().getSendLSFlag()) {
							sendPacket(LS());
							appLogger.info("Inicijalizacije veze u toku: Šalje se LS i čeka se na LD, LR, LA sekvencu");
						} else {
							appLogger.info("Inicijalizacije veze u toku: Čeka se na LS, pa se onda u channelRead šalje i čeka se na LD, LR, LA sekvencu");
						}

						while (true) {
							if (!checkLink()) break;

							Thread.sleep(10);
							FiasPacket packet = waitForPacket();
							// Timeouts resend LS (when the flag is set) and keep waiting; only a
							// stopped link leaves this loop.
							if (null == packet) {
								if (AppContext.getContext().getSendLSFlag()) sendPacket(LS());
								continue; 
							}

							if (packet.getCmd().equalsIgnoreCase("LD")) {

								appLogger.info("Stigao je LD");

								if (packet.getFields().containsKey("RT")) {
										sendPacket(LC("11.2"));
								}
								LdLrLa |= 1;
							} else if (packet.getCmd().equalsIgnoreCase("LA")) {

									sendPacket(LA());

									LdLrLa |= 4;
									// Activation needs all three bits. LD(1) | LR(2) | LA(4) = 7.
									// An LA arriving before any LR gives 5, so LA is answered and
									// the wait goes on.
									if (LdLrLa == 0x07) {
										linkActivated = true;
										appLogger.info("Link je aktiviran");
										break;
									}
							} else if (packet.getCmd().equalsIgnoreCase("LR")) {


								LdLrLa |= 2;

								// Several LR packets may arrive, each keyed by its RI id; a
								// repeated id replaces the earlier field list.
								records.put(packet.getFields().get("RI"), new FiasRecord(packet.getFields().get("FL")));
							} else {
								appLogger.info("Stigao je paket koji se ne obrađuje: " + packet.getCmd());
							}
						}

						if (linkActivated) {

								// Defaults are added only for ids the peer did not describe, so
								// each builder's lookup for these nine ids finds an entry.
								if (!records.containsKey("GI")) {
									records.put("GI", new FiasRecord("G#RNGSSF"));
								}
								if (!records.containsKey("GO")) {
									records.put("GO", new FiasRecord("G#RNGSSF"));
								}
								if (!records.containsKey("GC")) {
									records.put("GC", new FiasRecord("G#RNGSRO"));
								}
								if (!records.containsKey("XI")) {
									records.put("XI", new FiasRecord("BIDCG#RNF#FD"));
								}
								if (!records.containsKey("XB")) {
									records.put("XB", new FiasRecord("BAG#RN"));
								}
								if (!records.containsKey("XC")) {
									records.put("XC", new FiasRecord("ASBACTG#RN"));
								}
								if (!records.containsKey("XL")) {
									records.put("XL", new FiasRecord("G#RNMIMT"));
								}
								if (!records.containsKey("XD")) {
									records.put("XD", new FiasRecord("G#MIRN"));
								}

								if (!records.containsKey("PA")) {
									records.put("PA", new FiasRecord("RNCIASP#"));
								}

						}
					}

					// Reached without activation only when the link was stopped, so the outer loop
					// then ends.
					if (!linkActivated) continue;


					if (checkDbRequestTime <= System.currentTimeMillis()) {


						// Throttles polling. For example, a request frequency of 5 gives at most
						// one database request every 5 seconds.
						checkDbRequestTime = System.currentTimeMillis() + (1000L * AppContext.getContext().getRequestFreq());
						TPTV_ZAHTJEVI zah = db.getRequest();
						if (zah != null) {
							// Age in whole days by integer division. For example, 8 days and 3
							// hours gives 8, and the request is deleted unsent; 7.9 days gives 7,
							// and it is processed.
							long diff = (new Date().getTime() - zah.getIzmjena_dat().getTime()) / (1000 * 60 * 60 * 24);
							if (diff > 7) {
								appLogger.info("Briše se stari zahtjev: " + zah.toString());
								db.deleteRequest(zah);
							} else {
								appLogger.info("Obrađuje se zahtjev: " + zah.toString());

								String sifraPoruke = zah.getSptvVsVPor().getSifra();
								FiasRecord record = records.get(sifraPoruke);
					
								// The request is deleted before its packet is built, so a failure
								// while sending does not cause a retry of that request.
								db.deleteRequest(zah);

								// Codes the peer never described, and codes with no builder here,
								// both end as a 9001 entry in the log table.
								if (null == record) {
									appLogger.info("Zahtjev nije implemeniran u vanjskom sustavu: " + zah.toString());
									db.insertPtvPog("9001", "Poruka: " + sifraPoruke  + " nije implementirana u vanjskom sustavu");

								} else if (sifraPoruke.equalsIgnoreCase("GI")) {
									sendPacket(GI_GC(zah, "GI"));

								} else if (sifraPoruke.equalsIgnoreCase("GO")) {
									sendPacket(GO(zah));

								} else if (sifraPoruke.equalsIgnoreCase("GC")) {
									sendPacket(GI_GC(zah, "GC"));

								} else if (sifraPoruke.equalsIgnoreCase("XL")) {
									sendPacket(XL(zah));

								} else if (sifraPoruke.equalsIgnoreCase("XD")) {
									sendPacket(XD(zah));

								} else {
									appLogger.info("Zahtjev nije implemeniran u vanjskom sustavu: " + zah.toString());
									db.insertPtvPog("9001", "Poruka: " + sifraPoruke + " nije implementirana u vanjskom sustavu");
								}
							}
						}
					}

					// Handles at most one inbound packet per pass, after any due database request.
					if (rxQueue.isEmpty()) continue;

					FiasPacket packet = rxQueue.poll();
					appLogger.info("Obrađuje se poruka: " + packet.toString());

					// Resync answer: DS, then one packet per guest row with a DbSwapTimewait pause
					// before each, then DE, but only if the link is still running. These writes
					// bypass sendPacket.
					if (packet.getCmd().equalsIgnoreCase("DR")) {

						List<V_DbResync> guests = db.getResyncData();
						ctx.writeAndFlush(DS());						
						for (V_DbResync guest : guests) {
							Thread.sleep(AppContext.getContext().getDbSwapTimewait());
							ctx.writeAndFlush(DbResync(guest));
						}
						if (checkLink()) {
							Thread.sleep(AppContext.getContext().getDbSwapTimewait());
							ctx.writeAndFlush(DE());
						}
	
					} else if (packet.getCmd().equalsIgnoreCase("XL")) {

						// A failed store writes the whole packet text to the log table under 9001.
						if (!db.storeMessage(packet.getFields().get("RN"), packet.getFields().get("G#"), 
								packet.getFields().get("$J"), packet.getFields().get("MT"), packet.ParseDateTime())) {
							appLogger.info("Nije uspjelo spremanje poruke za recepciju");
							db.insertPtvPog("9001", packet.toString());
						} else {
							appLogger.info("Poruka za recepciju je spremljena u bazu");
						}
					} else if (packet.getCmd().equalsIgnoreCase("XD")) {
						if (db.deleteMessage(packet.getFields().get("RN"), packet.getFields().get("G#"), 
								packet.getFields().get("MI"), packet.ParseDateTime())) {
							appLogger.info("U bazu je spremljeno da je gost pročitao poruku");
						} else {
							appLogger.info("Nije uspjelo spremanje u bazu da je gost pročitao poruku");
						}
					} else if (packet.getCmd().equalsIgnoreCase("XR")) {

						// Sends one XI per bill item while summing the amounts, then XB with the
						// sum. For example, items of 10.5 and 4.5 give a BA of 15.0, formatted to
						// the configured decimal places.
						List<V_GuestBill> bill = db.getGuestBill(packet.getFields().get("RN"), packet.getFields().get("G#"));
						double total = 0;
						for (V_GuestBill item : bill) {
							Thread.sleep(AppContext.getContext().getDbSwapTimewait());
							total += item.getIznos();
							ctx.writeAndFlush(XI(packet.getFields().get("RN"), packet.getFields().get("G#"), item));
						}

						if (checkLink()) {
							Thread.sleep(AppContext.getContext().getDbSwapTimewait());
							ctx.writeAndFlush(XB(packet.getFields().get("RN"), packet.getFields().get("G#"), total));
						}
					} else if (packet.getCmd().equalsIgnoreCase("XC")) {
						ctx.writeAndFlush(XC(packet.getFields().get("RN"), packet.getFields().get("G#")));
					} else if (packet.getCmd().equalsIgnoreCase("PS")) {
					
						// PT "C" posts a pay-TV charge with the amount parsed using decimalPlaces.
						// PT "M" posts a minibar charge, where the database returns null on
						// success or an error text. Any other type, or a missing one, becomes an
						// error.
						String postingType = packet.getFields().get("PT");
						String postingSequence = packet.getFields().get("P#");

						Boolean bOk = false;
						String err = null;
						if (postingType == null) {
							err = "Posting Type <null> not supported";

						} else if (postingType.equalsIgnoreCase("C")) {
							bOk = db.postPayTvCharge(packet.getFields().get("RN"), packet.ParseTotalPostingAmmount(decimalPlaces), packet.ParseDateTime());
							if (!bOk) err = "Posting charge error";

						} else if (postingType.equalsIgnoreCase("M")) {
							Integer artikalNum = 0;
							if (null != packet.getFields().get("M#")) {
								// A non-numeric M# throws NumberFormatException, which the generic
								// catch logs, so no PA answer is sent.
								artikalNum = Integer.parseInt(packet.getFields().get("M#"));
							}
							err = db.postMinibarCharge(packet.getFields().get("RN"), packet.getFields().get("MA"), artikalNum, packet.ParseDateTime());
							if (null == err) {
								bOk = true;
							} else {
								bOk = false;
							}

						} else {
							err = "Posting Type <" + postingType + "> not supported";
						}


					// Each PS gets exactly one answer unless an exception escapes first.
					if (!bOk) {
						appLogger.info("Nije uspjelo spremanje troška u bazu");
						ctx.writeAndFlush(PAError(packet.getFields().get("RN"), err));

					} else {
						appLogger.info("Trošak je spremljen u bazu");
						ctx.writeAndFlush(PAOk(packet.getFields().get("RN"), postingSequence));
					} 
					} else if (packet.getCmd().equalsIgnoreCase("RE")) {
						// Drops a leading "CT" prefix, ignoring case, so "CT12" becomes "12". A
						// null CT becomes "".
						String ct = packet.getFields().get("CT");
						if (null == ct) {ct = "";} else
						if (ct.length() >= 2 && ct.substring(0, 2).equalsIgnoreCase("CT")) ct = ct.substring(2);

						if (db.roomStatus(packet.getFields().get("RN"), packet.getFields().get("RS"), ct)) {
							appLogger.info("Status sobe je spremljen u bazu");
						} else {
							appLogger.info("Nije uspjelo sprema nje statusa sobe");
						}
					}
				} catch(InterruptedException ex) {

					// Raised by the interrupt from LE or stopFiasLink. It ends the loop, as a
					// database error does, while any other exception is only logged and the loop
					// continues.
					appLogger.severe("Thread: " + this.getName() + " je zaustavljen,  link je deaktiviran");
					break;
				} catch(DatabaseErrorException ex) {

					appLogger.severe("Prekinuta je veza s bazom podataka,  link je deaktiviran");
					break;
				} catch (Exception ex) {
					StringWriter errors = new StringWriter();
					ex.printStackTrace(new PrintWriter(errors));
					appLogger.severe(errors.toString());
				}
			}
			// On exit the worker sends LE, marks the link inactive and closes the channel. A
			// NullPointerException, when ctx is already cleared, is ignored.
			sendPacket(LE());
			linkActivated = false;
						try {
							ctx.channel().close();
						} catch (NullPointerException ex) {
						} catch (Exception ex) {
							StringWriter errors = new StringWriter();
							ex.printStackTrace(new PrintWriter(errors));
							appLogger.severe(errors.toString());	
				}
		}

		public void stopLink() {

			synchronized (running) {
				running = false;
			}
		}

		public Boolean checkLink() {

			return running;
		}

	}

	/**
	 * Returns the live map, not a copy, so callers see and can change the handshake's records.
	 */
	public HashMap<String,FiasRecord> getRecords() {

		return records;
	}

	/**
	 * Maps null to "" so field values are never null.
	 */
	static String getValidField(String value) {

		if (null == value) {

			return "";
		}
		return value;
	}

	/**
	 * Any formatting failure, including a null date, yields "".
	 */
	static String getValidField(Date value) {

		try {
			return dateFormat.format(value);
		} catch (Exception ex) {
			return "";
		}
	}


	/**
	 * Treats a missing flag as false.
	 */
	static Boolean getValidField(Boolean value) {
		if (null == value) {
			return false;
		}
		return value;
	}

	static boolean isValidField(String value) {
		return ((null != value) && (!value.isEmpty()));
	}

	/**
	 * True only when the date is non-null and formats without error.
	 */
	static boolean isValidField(Date value) {
		if (null == value) {
			return false;
		}
		try {
			dateFormat.format(value);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
}
