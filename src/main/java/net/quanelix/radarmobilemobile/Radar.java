/*
 * Plain data holder, one getter and setter per field, filled per car by
 * DBServiceQueryFragment.storeRadars from the server reply.
 */
package net.quanelix.radarmobilemobile;

/**
 * One car of the list, as stored in table_radar.
 */
public class Radar {
	/**
	 * storeRadars never sets it, so cars built from a reply keep 0.
	 */
	private int id;
	private String dpt;
	private String marque;
	private String type;
	private String couleur;
	private String plaque;
	/**
	 * Null when the reply's photo is JSON null; Tools.loadImage uses it as both file name and
	 * server path.
	 */
	private String photo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDpt() {
		return dpt;
	}

	public void setDpt(String dpt) {
		this.dpt = dpt;
	}

	public String getMarque() {
		return marque;
	}

	public void setMarque(String marque) {
		this.marque = marque;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCouleur() {
		return couleur;
	}

	public void setCouleur(String couleur) {
		this.couleur = couleur;
	}

	public String getPlaque() {
		return plaque;
	}

	public void setPlaque(String plaque) {
		this.plaque = plaque;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
