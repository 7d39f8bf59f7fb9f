/*
 * Builds random arithmetic questions from a two-character type code: the first character picks the
 * operation and the second digit picks the difficulty. Each generator draws two operands from
 * ranges set by the difficulty. It then fills a caller-supplied ProblemGenResult with the operand
 * strings, the operation constant and the correct answer, so one result object can be reused
 * across calls.
 */
package br.net.velnovio.pf913;

public final class ProblemGen {
	public static final int OPERATION_ADD = 0;
	public static final int OPERATION_SUB = 1;
	public static final int OPERATION_MUL = 2;
	public static final int OPERATION_DIV = 3;
	public static final int OPERATION_COUNT = 4;

	/**
	 * Output holder, filled in place by generateProblem rather than returned.
	 */
	public static final class ProblemGenResult {
		public int answer;
		public String leftOp;
		public String rightOp;
		public int operation;
	}

	public static void generateProblem(String problemType, ProblemGenResult result) {
		Utils.ABORT_IF(problemType.length() < 2, "Invalid problem type: %s", problemType);
		char op = problemType.charAt(0);
		// For example "*2" gives op '*' and difficulty 2. A difficulty with no matching case,
		// including values above the highest level, falls to each generator's default, which is
		// its hardest level.
		int difficulty = problemType.charAt(1) - '0';

		switch (op) {
		case '*':  generateMultiplication(difficulty, result); break;
		case '/':  generateDivision(difficulty, result); break;
		case '+':  generateAddition(difficulty, result); break;
		case '-':  generateSubtraction(difficulty, result); break;
		default:
			// Unrecognised operations are reported and then treated as addition at the same
			// difficulty.
			Utils.DEBUG_ABORT("Unknown problem type: %s", problemType);
			generateAddition(difficulty, result);
		}
	}

	private static void generateAddition(int difficulty, ProblemGenResult res) {
		int r1, r2;
		switch (difficulty) {
			case 0:
				r1 = Utils.randomBetweenInclusive(5, 9);
				r2 = Utils.randomBetweenInclusive(5, 9);
				break;
			case 1:
				r1 = Utils.randomBetweenInclusive(10, 50);
				r2 = Utils.randomBetweenInclusive(10, 50);
				// Avoids a carry in the units column by replacing r1's units digit: r1=27 and
				// r2=35 give 7+5=12, so r1 becomes 20+(9-5)=24, and 24+35=59.
				if (r1 % 10 + r2 % 10 > 9) {
					r1 = (r1 - r1 % 10) + (9 - r2 % 10);
				}
				break;
			case 2:
				r1 = Utils.randomBetweenInclusive(10, 99);
				r2 = Utils.randomBetweenInclusive(10, 99);
				break;
			case 3:
				r1 = Utils.randomBetweenInclusive(100, 999);
				r2 = Utils.randomBetweenInclusive(10, 99);
				break;
			default:
			case 4:
				r1 = Utils.randomBetweenInclusive(100, 999);
				r2 = Utils.randomBetweenInclusive(100, 999);
				break;
		}

		res.answer = r1 + r2;
		res.leftOp = String.valueOf(r1);
		res.rightOp = String.valueOf(r2);
		res.operation = OPERATION_ADD;
	}

	private static void generateSubtraction(int difficulty, ProblemGenResult res) {
		int r1, r2;
		switch (difficulty) {
		case 0:
			r1 = Utils.randomBetweenInclusive(10, 20);
			r2 = Utils.randomBetweenInclusive(5, 9);
			break;
		case 1:
			r1 = Utils.randomBetweenInclusive(50, 99);
			r2 = Utils.randomBetweenInclusive(10, 49);
			// Avoids a borrow by lowering r2's units digit to at most r1's: r1=63 and r2=27 give
			// 3-7<0, so r2 becomes 20 plus a value from 0 to 3, such as 22, and 63-22=41.
			if (r1 % 10 - r2 % 10 < 0) {
				r2 = (r2 - r2 % 10) + Utils.randomBetweenInclusive(0, r1 % 10);
			}
			break;
		case 2:
			r1 = Utils.randomBetweenInclusive(10, 99);
			r2 = Utils.randomBetweenInclusive(10, 99);
			break;
		default:
		case 3:
			r1 = Utils.randomBetweenInclusive(100, 999);
			r2 = Utils.randomBetweenInclusive(10, 99);
			break;
		}

		// Keeps the answer non-negative. Only difficulty 2, where both operands share a range, can
		// need the swap.
		if (r2 > r1) {
			int tmp = r1;
			r1 = r2;
			r2 = tmp;
		}

		res.answer = r1 - r2;
		res.leftOp = String.valueOf(r1);
		res.rightOp = String.valueOf(r2);
		res.operation = OPERATION_SUB;
	}

	private static void generateMultiplication(int difficulty, ProblemGenResult res) {
		int r1, r2;
		switch (difficulty) {
		case 0:
			r1 = Utils.randomBetweenInclusive(2, 9);
			r2 = Utils.randomBetweenInclusive(2, 9);
			break;
		case 1:
			r1 = Utils.randomBetweenInclusive(2, 5);
			r2 = Utils.randomBetweenInclusive(10, 99);
			break;
		case 2:
			r1 = Utils.randomBetweenInclusive(2, 9);
			r2 = Utils.randomBetweenInclusive(10, 99);
			break;
		default:
		case 3:
			r1 = Utils.randomBetweenInclusive(2, 9);
			r2 = Utils.randomBetweenInclusive(100, 999);
			break;
		}

		res.answer = r1 * r2;
		res.leftOp = String.valueOf(r1);
		res.rightOp = String.valueOf(r2);
		res.operation = OPERATION_MUL;
	}

	private static void generateDivision(int difficulty, ProblemGenResult res) {
		int r1, r2, product;
		switch (difficulty) {
		case 0:
			r1 = Utils.randomBetweenInclusive(2, 9);
			r2 = Utils.randomBetweenInclusive(2, 9);
			// The dividend is built as a product so the division is always exact: r1=7 and r2=4
			// show "28 / 4" with answer 7.
			product = r2 * r1;
			break;
		case 1:
			r1 = Utils.randomBetweenInclusive(11, 50);
			r2 = Utils.randomBetweenInclusive(3, 9);
			product = r2 * r1;
			break;
		case 2:
			r1 = Utils.randomBetweenInclusive(111, 999);
			r2 = Utils.randomBetweenInclusive(2, 9);
			product = r2 * r1;
			break;
		default:
		case 3:
			r1 = Utils.randomBetweenInclusive(111, 999);
			r2 = Utils.randomBetweenInclusive(11, 29);
			product = r2 * r1;
			break;
		}

		// product / r2 == r1
		res.answer = r1;
		res.leftOp = String.valueOf(product);
		res.rightOp = String.valueOf(r2);
		res.operation = OPERATION_DIV;
	}
}
