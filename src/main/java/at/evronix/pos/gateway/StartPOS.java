/*
 * A console simulation of a cash register. A menu loop reads one line: "1" runs a purchase, "X"
 * (case-sensitive) exits, and any other input shows the menu again. A purchase parses the amount
 * as a double, gets a client from ECRBase.getTecsClient, calls purchase, and prints the sales
 * receipt from the response.
 */
package at.evronix.pos.gateway;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class StartPOS {
	public static void main(String[] args) {
		String inp = mainMenu();
		while (!inp.equals("X")) {
			if (inp.equals("1")) {
				purchase();
			}
			inp = mainMenu();
		}
		System.out.println("Good Bye!");
	}

	private static void purchase() {
		System.out.print("Amount: ");
		String sAmount = readConsole();
		// Any failure, such as a non-numeric amount like "12,50", prints a stack trace and returns
		// to the menu.
		try {
			double amount = Double.parseDouble(sAmount);
			ECRBase e = ECRBase.getTecsClient();
			Response res = e.purchase(amount, 1.0);
			System.out.println(res.GenerateReceipt(ReceiptHeader.SALES));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String mainMenu() {
		System.out.println("HPG - ECR Simulation");
		System.out.println();
		System.out.println("[1] Purchase");
		System.out.println("[X] Exit");
		System.out.print("Choose your option: ");
		return readConsole();
	}

	private static String readConsole() {
		String input = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			input = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return input;
	}
}
