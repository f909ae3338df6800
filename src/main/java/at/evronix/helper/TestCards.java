/*
 * Builds test payment cards from the CardData constants, each one a copy of a constant plus a card
 * technology and a cardholder authentication method. The constructor picks both of these at
 * random. The static factories then pick a constant (fixed, by reference, or at random from a
 * filtered set) and either keep those random picks or overwrite them with fixed or freshly drawn
 * values. Instances are mutable only through the two setters; everything else is fixed at
 * construction.
 */
package at.evronix.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestCards implements Comparable<TestCards> {

	/**
	 * Shared generator used by the static factories for list indexes and replacement picks; the
	 * constructor creates its own Random instances instead.
	 */
	private static Random rnd = new Random();

	private String pan;
	private String exp;
	private String brand;
	private String appID;
	private String prefAppName;
	private boolean isCreditCard;
	private String ZVTcardTypeID;
	private CardTechnology ZVTCardTechnology;
	private CardholderAuthentication ZVTCardHolderAuthentication;
	private String cardReference;
	private String firstSixDigits;
	private String lastFourDigits;
	
	/**
	 * Copies every field from the constant, then draws the authentication method and technology,
	 * since these are not part of CardData.
	 */
	private TestCards(final CardData cardData) {
		pan = cardData.getPan();
		exp = cardData.getExp();
		ZVTcardTypeID = cardData.getZVTcardTypeID();
		brand = cardData.getBrand();
		appID = cardData.getAppID();
		prefAppName = cardData.getPrefAppName();
		isCreditCard = cardData.isCreditCard();
		cardReference = cardData.getCardReference();
		firstSixDigits = cardData.getFirstSixDigits();
		lastFourDigits = cardData.getLastFourDigits();

		// Uniform pick over all authentication constants, redrawn below only for debit cards with
		// a null application ID.
		int index = new Random().nextInt(CardholderAuthentication.values().length);
		ZVTCardHolderAuthentication = CardholderAuthentication.values()[index];

		if (!isCreditCard() && getAppID() == null) {
			//keine Unterschrift bei Debitkarten ohne AppID
			while (ZVTCardHolderAuthentication == CardholderAuthentication.SIGNATURE) {
				index = new Random().nextInt(CardholderAuthentication.values().length);
				ZVTCardHolderAuthentication = CardholderAuthentication.values()[index];
			}
		}

		// Technology is drawn after the authentication loop and with no restriction, so any
		// combination of technology and authentication can result.
		index = new Random().nextInt(CardTechnology.values().length);
		ZVTCardTechnology = CardTechnology.values()[index];
	}

	/**
	 * Returns one card per constant with a non-null ZVT type ID, in enum declaration order.
	 */
	public static List<TestCards> getTestCards() {
		final List<TestCards> cards = new ArrayList<TestCards>();
		for (CardData data : CardData.values()) {
			if(data.getZVTcardTypeID() != null) {
				TestCards testCard = new TestCards(data);
				// Replaces both constructor picks with new draws from the shared generator over
				// all constants, including SIGNATURE for any card.
				testCard.setZVTCardTechnology(CardTechnology.values()[rnd.nextInt(CardTechnology.values().length)]);
				testCard.setZVTCardHolderAuthentication(CardholderAuthentication.values()[rnd.nextInt(CardholderAuthentication.values().length)]);
				cards.add(testCard);
			}
		}
		return cards;
	}
	
	/**
	 * The match ignores case, whereas getTestCardByCardReference matches exactly, so "abc" passes
	 * here but is not found there if the constant is "ABC". cardReference must not be null,
	 * because toUpperCase is called on it.
	 */
	public static boolean checkCardReference(String cardReference) {
		for (CardData data : CardData.values()) {
			if (data.getCardReference().toUpperCase().equals(cardReference.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when no constant has exactly this reference; the constructor's random
	 * technology and authentication are kept.
	 */
	public static TestCards getTestCardByCardReference(String cardReference) {
		for (CardData data : CardData.values()) {
			if (data.getCardReference().equals(cardReference)) {
				return new TestCards(data);
			}
		}
		return null;
	}

	public static TestCards getRandomTestCard() {
		final List<CardData> cards = new ArrayList<CardData>();
		for (CardData data : CardData.values()) {
			if(data.getZVTcardTypeID() != null) {
				cards.add(data);
			}
		}
		// nextInt throws IllegalArgumentException when the list is empty, so at least one constant
		// must have a ZVT type ID.
		int index = rnd.nextInt(cards.size());

		CardData cardData = cards.get(index);
		TestCards testCard = new TestCards(cardData);
		testCard.setZVTCardTechnology(CardTechnology.values()[rnd.nextInt(CardTechnology.values().length)]);
		testCard.setZVTCardHolderAuthentication(CardholderAuthentication.values()[rnd.nextInt(CardholderAuthentication.values().length)]);

		return testCard;
	}

	public static TestCards getCreditCard() {
		final List<CardData> cards = new ArrayList<CardData>();
		for (CardData data : CardData.values()) {
			if(data.isCreditCard() && data.getZVTcardTypeID() != null) {
				cards.add(data);
			}
		}
		// Unlike getRandomTestCard, this keeps the constructor's random technology and
		// authentication; an empty filtered list makes nextInt throw.
		int index = rnd.nextInt(cards.size());

		return new TestCards(cards.get(index));
	}

	public static TestCards getSignatureBasedCreditCard() {
		final List<CardData> cards = new ArrayList<CardData>();
		for (CardData data : CardData.values()) {
			if(data.isCreditCard() && data.getZVTcardTypeID() != null) {
				cards.add(data);
			}
		}
		int index = rnd.nextInt(cards.size());
		CardData cardData = cards.get(index);
		TestCards testCard = new TestCards(cardData);
		// Fixed chip and signature override the random picks, so the result is deterministic apart
		// from which credit constant is chosen.
		testCard.setZVTCardTechnology(CardTechnology.CHIP);
		testCard.setZVTCardHolderAuthentication(CardholderAuthentication.SIGNATURE);

		return testCard;
	}

	public static TestCards getDebitCard() {
		final List<CardData> cards = new ArrayList<CardData>();
		for (CardData data : CardData.values()) {
			if(!data.isCreditCard() && data.getZVTcardTypeID() != null) {
				cards.add(data);
			}
		}
		// Keeps the constructor's picks, so a debit card without an application ID never gets
		// SIGNATURE here.
		int index = rnd.nextInt(cards.size());

		return new TestCards(cards.get(index));
	}

	public static TestCards getMasterCard() {
		return new TestCards(CardData.MASTERCARD);
	}
	public static TestCards getVisa() {
		return new TestCards(CardData.VISA);
	}
	public static TestCards getMaestro() {
		return new TestCards(CardData.MAESTRO);
	}
	public static TestCards getMasterCardDebit() {
		return new TestCards(CardData.MASTERCARD_DEBIT);
	}
	/**
	 * The MAESTRO factories below differ only in the fixed technology and authentication pair they
	 * set after construction.
	 */
	public static TestCards getMaestroChipPin() {
		TestCards testCard =  new TestCards(CardData.MAESTRO);
		testCard.setZVTCardTechnology(CardTechnology.CHIP);
		testCard.setZVTCardHolderAuthentication(CardholderAuthentication.ONLINE_PIN);
		return testCard;
	}
	public static TestCards getMaestroCtlsNoCVM() {
		TestCards testCard =  new TestCards(CardData.MAESTRO);
		testCard.setZVTCardTechnology(CardTechnology.NFC);
		testCard.setZVTCardHolderAuthentication(CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION);
		return testCard;
	}
	public static TestCards getMaestroCtlsPin() {
		TestCards testCard =  new TestCards(CardData.MAESTRO);
		testCard.setZVTCardTechnology(CardTechnology.NFC);
		testCard.setZVTCardHolderAuthentication(CardholderAuthentication.ONLINE_PIN);
		return testCard;
	}
	public static TestCards getSVKCard() {
		TestCards testCard =  new TestCards(CardData.SVK_PREAUTH);
		testCard.setZVTCardTechnology(CardTechnology.MAGNETIC_STRIPE);
		testCard.setZVTCardHolderAuthentication(CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION);
		return testCard;
	}
	public String getPan() {
		return pan;
	}

	public String getExp() {
		return exp;
	}

	public String getZVTCardTypeID() {
		return ZVTcardTypeID;
	}

	public String getBrand() {
		return brand;
	}

	public String getAppID() {
		return appID;
	}

	public String getPrefAppName() {
		return prefAppName;
	}

	public boolean isCreditCard() {
		return isCreditCard;
	}

	public CardTechnology getZVTCardTechnology() {
		return ZVTCardTechnology;
	}

	public void setZVTCardTechnology(CardTechnology ZVTCardTechnology) {
		this.ZVTCardTechnology = ZVTCardTechnology;
	}

	public CardholderAuthentication getZVTCardHolderAuthentication() {
		return ZVTCardHolderAuthentication;
	}

	public void setZVTCardHolderAuthentication(CardholderAuthentication ZVTCardHolderAuthentication) {
		this.ZVTCardHolderAuthentication = ZVTCardHolderAuthentication;
	}
	
	public String getCardReference() {
		return cardReference;
	}

	/**
	 * Joins with underscores in the order reference, expiry, last four, first six; for example
	 * "ABC", "X", "4321", "987654" gives "ABC_X_4321_987654".
	 */
	public String getCardReferenceLongFormat() {
		return getCardReference()+"_"+getExp()+"_"+getLastFourDigits()+"_"+getFirstSixDigits();
	}

	public String getFirstSixDigits() {
		return firstSixDigits;
	}

	public String getLastFourDigits() {
		return lastFourDigits;
	}

	@Override
	public int compareTo(TestCards o) {
		// Orders only by the credit flag: debit cards sort before credit cards, and any two cards
		// with the same flag compare as equal, so sorting [credit, debit] yields [debit, credit]
		// and keeps the relative order within each group.
		if (isCreditCard == o.isCreditCard) {
			return 0;
		} else if (!isCreditCard && o.isCreditCard) {
			return -1;
		}
		return 1;

	}

}
