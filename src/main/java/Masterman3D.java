/*
 * A MIDlet that builds the shared screens, input handler, renderer, sound manager and camera
 * controller, passing itself to each so they can reach one another through its public fields.
 * startApp checks whether MPEG audio can be played over http and prepares the MIDI player once. It
 * then reads the paused-game flag and saved data from record stores, resets the flag, and shows
 * the full-screen title canvas. pauseApp stores flag "1", plus a fixed-width string of the game's
 * start values when a new game is running. destroyApp releases the player only when muzikdurumu is
 * set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Masterman3D extends MIDlet{
	public InputStream musicStream;
	public Player musicPlayer;
	public ImageScaler imageScaler;
	public GameScreen gameScreen;
	public AboutCanvas aboutscreen;
	public HelpCanvas helpscreen;
	public MenuCanvas menuScreen;
	public GameCanvas titleScreen;
	public PauseCanvas pausecanvas;
	public LoadingCanvas loadingcanvas;
	public InputHandler inputhandler;
	public Renderer engine;
	public SoundManager soundmanager;
	public StoryCanvas storyScreen;
	public CameraController controller;
	/**
	 * oyunoynaniyor and yenioyunbasladi together pick which branch pauseApp takes; muzikdurumu
	 * gates the player release in destroyApp.
	 */
	public boolean muzikdurumu=false,efektdurumu=true,oyunoynaniyor,yenioyunbasladi,mp3calinabilir,titresimdurumu=true;
	public int zorlukdurumu=1;
	private RecordStore durdurmaverileri = null;
	private RecordStore rs = null;
	private RecordStore rs1 = null;
	public RecordStore durdurulanoyun=null;
	public String durdurmakaydi,alinandurdurmaverisi;
	public String arkaplanresmi="/resimler/trd05.png";
	public String font1harfleri,font2harfleri;
	public String altcubuk2resmi="/resimler/altcubuk2.png";
	public String silahnamlusuresmi="/resimler/robot03.png",font1resmi,font2resmi;
	public int font1genisligi,font1yuksekligi,font1satirindakiharfadedi,font2genisligi,font2yuksekligi,font2satirindakiharfadedi;
	public InputStream is;
	
	public Masterman3D(){
		font2resmi="/resimler/font1b5.png";
		// The character string has 55 entries (10 punctuation, 9 symbols, 10 digits, 26 letters),
		// matching font2satirindakiharfadedi; font1harfleri likewise has 50, matching
		// font1satirindakiharfadedi.
		font2harfleri="! .,;:'?()#*+-%&/<>0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		font2genisligi=8;
		font2yuksekligi=8;
		font2satirindakiharfadedi=55;
		font1resmi="/resimler/font2b1.png";
		font1harfleri="! .,;:'?()-/<>0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		font1genisligi=8;
		font1yuksekligi=7;
		font1satirindakiharfadedi=50;
		imageScaler=new ImageScaler(this);
		gameScreen=new GameScreen(this);
		menuScreen=new MenuCanvas(this);
		aboutscreen=new AboutCanvas(this);
		helpscreen=new HelpCanvas(this);
		pausecanvas=new PauseCanvas(this);
		titleScreen=new GameCanvas(this);
		loadingcanvas=new LoadingCanvas(this);
		inputhandler=new InputHandler(this);
		engine=new Renderer(this);
		soundmanager=new SoundManager(this);
		storyScreen=new StoryCanvas(this);
		controller=new CameraController(this);
		oyunoynaniyor=false;
		yenioyunbasladi=false;
		}
		
		public void startApp(){
			// The loop sets mp3calinabilir to true when "audio/mpeg" is listed; it never resets
			// the flag to false.
			String cinsler[]=Manager.getSupportedContentTypes("http");
			for(int i=0;i<cinsler.length;i++){
				if(cinsler[i].equals("audio/mpeg")) mp3calinabilir=true;
			}
			// startApp runs again after every pauseApp, so the null check keeps the player from
			// being rebuilt on each resume.
			if(musicPlayer==null) muzikcalariHazirla();
			durdurmaKontrolu();
			titleScreen.setFullScreenMode(true);
			titleScreen.init();
			Display.getDisplay(this).setCurrent(titleScreen);
		}
		
		public void muzikcalariHazirla(){
			try{
				// realize and prefetch are done up front. If any step throws, the exception is
				// swallowed and musicPlayer may stay null, so the next startApp retries.
				musicStream=this.getClass().getResourceAsStream("/sesler/muzik.mid");
				musicPlayer=Manager.createPlayer(musicStream,"audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
			}catch(Exception e){};
		}
		
		public void durdurmaKontrolu(){
			// This defaults to "0", so a missing store or record parses as 0 and no saved data is
			// loaded.
			durdurmakaydi="0";
			try{
				rs = RecordStore.openRecordStore("DurdurulanOyun",false);
				byte[]data = rs.getRecord(1);
				durdurmakaydi = new String(data,0,data.length);
				rs.closeRecordStore();
			} catch (RecordStoreException e){}
			int sayi=Integer.parseInt(durdurmakaydi);
			// A stored "1" means a game was paused, so its packed string is loaded into
			// alinandurdurmaverisi for later use.
			if(sayi==1){
				try{
					rs1 = RecordStore.openRecordStore("DurdurmaVerileri",false);
					byte[]data = rs1.getRecord(1);
					alinandurdurmaverisi = new String(data,0,data.length);
					rs1.closeRecordStore();
				} catch (RecordStoreException e){}
			}
			// clear the paused flag, creating the store if it does not exist yet
			try{
				durdurulanoyun = RecordStore.openRecordStore("DurdurulanOyun",false);
				byte[] data = "0".getBytes();
				// setRecord(1) needs an existing store. When it throws, the fallback creates the
				// store, where addRecord yields record ID 1 as the first record.
				durdurulanoyun.setRecord(1,data,0,data.length);
				durdurulanoyun.closeRecordStore();
			} catch(RecordStoreException e){
				try{
					durdurulanoyun = RecordStore.openRecordStore("DurdurulanOyun",true);
					byte[] data = "0".getBytes();
					durdurulanoyun.addRecord(data,0,data.length);
					durdurulanoyun.closeRecordStore();
				} catch (RecordStoreException ec){   	
				}	
			}
			// After this, yenioyunbasladi is false until a new game sets it, so pauseApp's second
			// branch decides from durdurmakaydi alone.
			oyunoynaniyor=true; yenioyunbasladi=false;		
		}
		
		public void pauseApp(){
			// Example: level 3, health 75, ammo 8, lives 2, score 450 pack as
			// "03"+"075"+"008"+"2"+"00450" = "03075008200450".
			if(oyunoynaniyor && yenioyunbasladi){
				try{
					durdurulanoyun = RecordStore.openRecordStore("DurdurulanOyun",false);
					byte[] data = "1".getBytes();
					durdurulanoyun.setRecord(1,data,0,data.length);
					durdurulanoyun.closeRecordStore();
				} catch(RecordStoreException e){
					try {
						durdurulanoyun = RecordStore.openRecordStore("DurdurulanOyun",true);
						byte[] data = "1".getBytes();
						durdurulanoyun.addRecord(data,0,data.length);
						durdurulanoyun.closeRecordStore();
					}catch(RecordStoreException ec){}
				}
				// zero-padded fields: level(2) health(3) ammo(3) lives score(5)
				String levelstr = "" + gameScreen.level;
				if (gameScreen.level < 10){
	    		levelstr = "0" + gameScreen.level;
				}
				String healthstr = "" + gameScreen.startHealth;
				if (gameScreen.startHealth < 100){
	    		healthstr = "0" + gameScreen.startHealth;
				}
				// Each smaller threshold overwrites the earlier result, so the checks must run
				// from the largest to the smallest. Health 5 first becomes "05", then "005".
				if (gameScreen.startHealth < 10){
	    		healthstr = "00" + gameScreen.startHealth;
				}
				String ammostr = "" + gameScreen.startAmmo;
				if (gameScreen.startAmmo < 100){
	    		ammostr = "0" + gameScreen.startAmmo;
				}
				if (gameScreen.startAmmo < 10){
	    		ammostr = "00" + gameScreen.startAmmo;
				}
				String livesstr = "" + gameScreen.startLives;
				String scorestr = "" + gameScreen.startScore;
				// The score is padded to five digits in four steps. A score of 10000 or more is
				// left as is, which lengthens the string.
				if(gameScreen.startScore < 10000) {
	    		scorestr = "0" + gameScreen.startScore;
				}		
				if(gameScreen.startScore < 1000) {
	    		scorestr = "00" + gameScreen.startScore;
				}
				if(gameScreen.startScore < 100) {
	    		scorestr = "000" + gameScreen.startScore;
				} 
				if(gameScreen.startScore < 10) {
	    		scorestr = "0000" + gameScreen.startScore;
				}
				String Hedef = levelstr + healthstr + ammostr + livesstr + scorestr;
				try{
					durdurmaverileri = RecordStore.openRecordStore("DurdurmaVerileri",false);
					byte[] data = Hedef.getBytes();
					durdurmaverileri.setRecord(1,data,0,data.length);
					durdurmaverileri.closeRecordStore();
				} catch(RecordStoreException e){
					try{
						durdurmaverileri = RecordStore.openRecordStore("DurdurmaVerileri",true);
						byte[] data = Hedef.getBytes();
						durdurmaverileri.addRecord(data,0,data.length);
						durdurmaverileri.closeRecordStore();
					} catch (RecordStoreException ec){}	
				}
			}	
			// durdurmaKontrolu cleared the flag on launch. When resuming an old game with no new
			// one started, this writes "1" back so DurdurmaVerileri is offered again next launch.
			if(oyunoynaniyor && !yenioyunbasladi && durdurmakaydi.equals("1")){

				try{
					durdurulanoyun = RecordStore.openRecordStore("DurdurulanOyun",false);
					byte[] data = "1".getBytes();
					durdurulanoyun.setRecord(1,data,0,data.length);
					durdurulanoyun.closeRecordStore();
				} catch(RecordStoreException e){
					try {
						durdurulanoyun = RecordStore.openRecordStore("DurdurulanOyun",true);
						byte[] data = "1".getBytes();
						durdurulanoyun.addRecord(data,0,data.length);
						durdurulanoyun.closeRecordStore();
					}catch(RecordStoreException ec){}
				}
			}
		}
			
		public void destroyApp(boolean unconditional){
			// The player is stopped and closed only when muzikdurumu is true. Any exception is
			// ignored, and the field is nulled so a later startApp would prepare a new player.
			if(muzikdurumu){
				try{
					musicPlayer.stop();
					musicPlayer.close();
					musicPlayer=null;
					muzikdurumu=false;
				}catch(Exception e){};
			}
		}
}
