/*
 * Runs a console menu until the user enters X. Option 1 reads an amount and prints the receipt
 * built from the purchase response, and any other input shows the menu again.
 */
package at.evronix.pos.ecr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class StartPOS
{
	public static void main(String[] args)
	{
		String inp = mainMenu();

		// The comparison is case-sensitive, so a lowercase x does not exit.
		while (!inp.equals("X"))
		{
			if (inp.equals("1"))
				purchase();

			inp = mainMenu();
		}

		System.out.println("Good Bye!");
	}

	private static void purchase()
	{
		System.out.print("Amount: ");
		String sAmount = readConsole();

		try
		{
			double amount = Double.parseDouble(sAmount);

			ECRBase e = ECRBase.getTecsClient();
			Response res = e.purchase(amount, 1L);
			System.out.println(res.GenerateReceipt("KAUF"));
		}
		catch(Exception e)
		{
			// A non-numeric amount or any failure during the purchase is printed, and control
			// returns to the menu.
			e.printStackTrace();
		}
	}

	private static String mainMenu()
	{
		System.out.println("HPG - ECR Simulation");
		System.out.println();
		System.out.println("[1] Purchase");
		System.out.println("[X] Exit");
		System.out.print("Choose your option: ");

		return readConsole();
	}

	private static String readConsole()
	{
		String input = "";

		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			input = reader.readLine();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return input;
	}
}
