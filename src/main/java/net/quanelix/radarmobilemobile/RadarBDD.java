/*
 * Stores Radar objects in the SQLite table table_radar of radar.db through RadarSqlLite, mapping
 * each row to and from a Radar by column position. The query methods open the database read-only,
 * then close both cursor and database in finally blocks, and they return null when no row matches
 * or the query throws. The write methods (insertRadar, insertRadars, updateRadar, deleteRadars)
 * use bdd as it stands, so callers must call open with WRITE_MODE first and close afterwards.
 * Because every query closes bdd, a write that follows a query needs the database to be opened
 * again.
 */
package net.quanelix.radarmobilemobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RadarBDD {

	private static final int VERSION_BDD = 3;
	private static final String NOM_BDD = "radar.db";

	/**
	 * These indexes must follow the order of getColumns, because cursorToRadars reads values by
	 * position.
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_DPT = 1;
	private static final int NUM_COL_MARQUE = 2;
	private static final int NUM_COL_TYPE = 3;
	private static final int NUM_COL_COULEUR = 4;
	private static final int NUM_COL_PLAQUE = 5;
	private static final int NUM_COL_PHOTO = 6;
	
	public static final String READ_MODE = "R";
	public static final String WRITE_MODE = "W";
	private RadarSqlLite radarSQLite;

	private SQLiteDatabase bdd;

	public RadarBDD(Context context){
		//On créer la BDD et sa table
		radarSQLite = new RadarSqlLite(context, NOM_BDD, null, VERSION_BDD);
	}

	public void open(String typeaccess){
		//on ouvre la BDD en lecture ou en écriture
		if(typeaccess==RadarBDD.READ_MODE){
			bdd = radarSQLite.getReadableDatabase();
		}else{
			bdd = radarSQLite.getWritableDatabase();
		}
	}

	public void close(){
		//on ferme l'accès à la BDD
		if(bdd != null)
			bdd.close();
	}

	public SQLiteDatabase getBDD(){
		return bdd;
	}

	public long insertRadar(Radar radar){
		//Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = fillValues(radar);
		//on insère l'objet dans la BDD via le ContentValues
		return bdd.insert("table_radar", null, values);
	}
	
	public void insertRadars(List<Radar> radars){
		try
		{
			// All inserts share one transaction: if any call throws, setTransactionSuccessful is
			// skipped and endTransaction rolls everything back. A failed insert that only returns
			// -1 does not cancel the others.
			bdd.beginTransaction();
			for(Radar radar : radars){
				this.insertRadar(radar);
			}
			bdd.setTransactionSuccessful();
		}
		finally
		{
			bdd.endTransaction();
			
		}
	}

	public int updateRadar(int id, Radar radar){
		//la mise à jour d'un radar dans la BDD fonctionne plus ou moins comme une insertion
		//il faut simple préciser quel radar on doit mettre à jour grâce à l'ID
		ContentValues values = fillValues(radar);
		// Returns the number of rows changed, 0 when no row has this ID.
		return bdd.update("table_radar", values, "ID = "+id, null);
	}

	
	/**
	 * ID is not set, so inserts let the database assign it and updates leave it unchanged.
	 */
	private ContentValues fillValues(Radar radar) {
		ContentValues values = new ContentValues();
		values.put("DPT", radar.getDpt());
		values.put("MARQUE", radar.getMarque());
		values.put("TYPE", radar.getType());
		values.put("COULEUR", radar.getCouleur());
		values.put("PLAQUE", radar.getPlaque());
		values.put("PHOTO", radar.getPhoto());
		return values;
	}

	public List<Radar> getRadars(String where){
		Cursor c = null;
		try{
			List<Radar> radars;
			this.open(RadarBDD.READ_MODE);
			String whereStatement = null;
			String[] whereArgs = null;
			// An empty string means no filter: every row is returned, ordered by DPT.
			if(!"".equals(where)){
				whereStatement = "DPT= ?";
				whereArgs = new String[]{String.valueOf(where)};
			}
			c = bdd.query("table_radar", this.getColumns(), whereStatement, whereArgs, null, null, "DPT");
			radars =  cursorToRadars(c);
			return radars;
		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			if (c != null)
				c.close();
			this.close();
		}
		return null;
	}
	
	public List<Radar> getRadarsMultiSelect(String where){
		Cursor c = null;
		try{
			List<Radar> radars;
			this.open(RadarBDD.READ_MODE);
			String whereStatement = null;
			// The text is placed as is inside the IN clause, so the caller passes a
			// comma-separated list such as '75','92'; null returns every row.
			if(where!=null){
				whereStatement = "DPT in (" + where + ")";
			}
			c = bdd.query("table_radar", this.getColumns(), whereStatement, null, null, null, "DPT");
			radars =  cursorToRadars(c);
			return radars;
		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			if (c != null)
				c.close();
			this.close();
		}
		return null;
	}

	/**
	 * Returns null, never an empty list, when the cursor has no rows; the cursor must still be
	 * open.
	 */
	private List<Radar> cursorToRadars(Cursor c){
		//si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0)
			return null;
		List<Radar> radars = new ArrayList<Radar>();
		//Sinon on se place sur le premier élément
		c.moveToFirst();

		//Tant qu'on n'est pas à la fin, on reste dans la boucle
		while(c.isAfterLast() == false){
			Radar radar = new Radar();
			radar.setId(c.getInt(NUM_COL_ID));
			radar.setDpt(c.getString(NUM_COL_DPT));
			radar.setMarque(c.getString(NUM_COL_MARQUE));
			radar.setType(c.getString(NUM_COL_TYPE));
			radar.setCouleur(c.getString(NUM_COL_COULEUR));
			radar.setPlaque(c.getString(NUM_COL_PLAQUE));
			radar.setPhoto(c.getString(NUM_COL_PHOTO));
			radars.add(radar);
			//On passe à l'occurence suivante
			c.moveToNext();
		}
		return radars;
	}
	
	public void deleteRadars(){
		try
	    {
			// Removes every row; bdd must already be open for writing, and any error is printed
			// and ignored.
			bdd.delete("table_radar", null, null);
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }    
	}

	public List<Radar> getRadars(String name, String marque, String dpt){
		Cursor c = null;
		try{
			List<Radar> radars;
			this.open(RadarBDD.READ_MODE);
			String whereStatement = null;
			// TYPE must equal name, COULEUR must start with marque (marque "Bl" matches "Bleu")
			// and DPT must equal dpt. When name is the empty literal no query runs and null is
			// returned.
			if(name!=""){
				whereStatement = "TYPE = ? AND " +
								 "COULEUR LIKE ? AND " +
								 "DPT= ?";
				String[] whereArgs = new String[]{String.valueOf(name), marque + "%", String.valueOf(dpt)};
				c = bdd.query("table_radar", this.getColumns(), whereStatement, whereArgs, null, null, "DPT");
				if (c.getCount() <= 0)
					return null;
				radars =  cursorToRadars(c);
				return radars;
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			if (c != null)
				c.close();
			this.close();
		}
		return null;
	}
	
	public List<Radar> getRadarsByPlaque(String plaque){
		List<Radar> radars = null;
		Cursor c = null;
		try{
			
			this.open(RadarBDD.READ_MODE);
			String whereStatement = null;
			
			if(plaque!=""){
				// LIKE with no added wildcards matches the whole PLAQUE value, ignoring ASCII
				// case; any % or _ in plaque still act as wildcards.
				whereStatement = "PLAQUE LIKE ?";
				c = bdd.query("table_radar", this.getColumns(), whereStatement, new String[]{String.valueOf(plaque)}, null, null, "DPT");
				if (c.getCount() <= 0)
					return radars;
				radars =  cursorToRadars(c);
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			if (c != null)
				c.close();
			this.close();
		}
		return radars;
		
	}
	
	private String[] getColumns(){
		String[] Columns = new String[]{
				"ID",
				"DPT",
				"MARQUE",
				"TYPE",
				"COULEUR",
				"PLAQUE",
				"PHOTO"};
		return Columns;
	}

}
