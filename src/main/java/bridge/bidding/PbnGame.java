/*
 * Reads bridge deals written in PBN text and writes one game back out as PBN tags. readGames takes
 * lines from a reader and passes each to readToken, which cuts one token at a time off a shared
 * buffer and may read further lines from the same stream. Tag tokens go to applyTag. Bids and
 * cards are stored according to a context that the Auction, Play and OptimumResultTable tags
 * switch. A blank line closes a board, and finishBoard completes it from its play record before it
 * is added to the result list. toPbnText builds the tag text with CRLF line ends.
 */
package bridge.bidding;

import app.util.ByteUtils;
import app.util.Deck;
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public final class PbnGame {
	/**
	 * Indexed by the vulnerability code 0..3 that applyTag stores for the Vulnerable tag.
	 */
	public static final String[] vulnerabilityNames = { "None", "NS", "EW", "Both" };
	/**
	 * Indexed by the last digit of a bid code in toPbnText, so 0..4 stand for clubs up to
	 * no-trump.
	 */
	public static final String[] denominationNames = { "C", "D", "H", "S", "NT" };

	public String event;
	public String site;

	public Contestant board;

	public PbnGame() {
		event = null;
		site = null;
		board = null;
	}

	/**
	 * Builds an empty game with a four-slot names array (applyTag uses North 0, East 1, South 2,
	 * West 3) and a Deal2 around a fresh Deal; applyTag and readGames dereference board, names and
	 * deal.deal without null checks.
	 */
	public static PbnGame createGame() {
		Deal2 deal = new Deal2();
		deal.deal = new Deal();

		Contestant board = new Contestant();
		board.names = new String[4];
		board.deal = deal;

		PbnGame game = new PbnGame();
		game.board = board;
		return game;
	}

	// Returns the next PBN token, reading further lines as needed.
	// In context 3 (optimum result table) a line starting with a seat is returned whole.
	public static String readToken(BufferedReader stream, StringBuilder buffer, byte context) throws IOException {
		while (true) {
			if (buffer.length() == 0) {
				// The mark lets an end of stream or a blank line be pushed back: the blank line
				// stays in the stream for readGames to read as the board separator, and null tells
				// the caller to drop the rest of its line.
				stream.mark(80);

				String line = stream.readLine();
				if (line == null) {
					stream.reset();
					return null;
				}

				if (line.length() == 0) {
					stream.reset();
					return null;
				}
				buffer.append(line);
			}

			// context is this call's own copy, so switching it to 0 affects only this call; the
			// caller stays in context 3 until the next tag.
			if (context == 3) {
				if ("NSEW".indexOf(buffer.substring(0, 1)) >= 0) {
					String value = buffer.toString();

					buffer.delete(0, value.length());
					return value;
				}
				context = 0;
			}

			// Strips the '[', turns tabs into spaces and finds the first space; if there is none,
			// the whole line is the key and the next line is joined on with a space. Example:
			// [Dealer "N"] gives key Dealer and value N and is returned in that same normalized
			// form.
			if (buffer.charAt(0) == '[') {
				if (buffer.length() != 0 && buffer.charAt(0) == '[') {
					buffer.delete(0, 1);

					int index = -1;

					for (int i = 0; i < buffer.length(); i++) {
						if (buffer.charAt(i) == '\t') {
							buffer.replace(i, i + 1, " ");
						}
						if (buffer.charAt(i) == ' ' && index == -1) {
							index = i;
						}
					}
					if (index == -1) {
						stream.mark(80);

						String line = stream.readLine();
						if (line == null) {
							stream.reset();
							return null;
						}

						index = buffer.length();
						buffer.append(" ".concat(line));
					}

					String key = buffer.substring(0, index);

					buffer.delete(0, index);
					int p1 = buffer.indexOf("\"");

					if (p1 != -1) {
						int p2 = p1 + 1;

						// The closing quote is the first '"' not preceded by a backslash, so
						// escaped quotes stay inside the value; p2 becomes -1 when no closing
						// quote exists.
						while (true) {
							if (p2 >= buffer.length()) {
								p2 = -1;
								break;
							}

							if (buffer.charAt(p2) == '"' && buffer.charAt(p2 - 1) != '\\') {
								break;
							}
							p2++;
						}

						if (p2 != -1) {
							String value = buffer.substring(p1 + 1, p2);
							buffer.delete(0, p2 + 1);

							// Whatever lies between the closing quote and the next ']' is
							// discarded together with the bracket.
							p2 = buffer.indexOf("]");
							if (p2 != -1) {
								buffer.delete(0, p2 + 1);
							}
							return "[" + key + " \"" + value + "\"]";
						}
					}
				}
				// An empty result means no quoted value was found; readGames then throws away the
				// rest of the line.
				return "";
			}

			// XX is tested before X so that a redouble is not read as two doubles.
			if (buffer.toString().startsWith("AP")) {
				buffer.delete(0, 2);
				return "AP";
			}

			if (buffer.toString().startsWith("Pass")) {
				buffer.delete(0, 4);
				return "Pass";
			}

			if (buffer.toString().startsWith("XX")) {
				buffer.delete(0, 2);
				return "XX";
			}

			if (buffer.toString().startsWith("X")) {
				buffer.delete(0, 1);
				return "X";
			}

			if (buffer.toString().startsWith("-")) {
				buffer.delete(0, 1);
				return "-";
			}

			if (buffer.toString().startsWith("+")) {
				buffer.delete(0, 1);
				return "+";
			}

			if (buffer.toString().startsWith("*")) {
				buffer.delete(0, 1);
				return "*";
			}

			// A digit 1-7 followed by a suit letter gives a two-character bid, and one followed by
			// NT gives three, so 3NT yields "3NT" while 3N yields "".
			if (buffer.toString().matches("[1-7].*")) {
				if (buffer.length() < 2 || (buffer.charAt(1) != 'S' && buffer.charAt(1) != 'H' && buffer.charAt(1) != 'D' && buffer.charAt(1) != 'C')) {
					if (buffer.length() >= 3 && buffer.substring(1, 3).equals("NT")) {
						String value = buffer.substring(0, 3);
						buffer.delete(0, 3);
						return value;
					}
					return "";
				}

				String value = buffer.substring(0, 2);
				buffer.delete(0, 2);
				return value;
			}

			// Two-character annotations are tested before the single ones so that "!?" stays one
			// token.
			if (buffer.toString().startsWith("!!") || buffer.toString().startsWith("??") || buffer.toString().startsWith("!?") || buffer.toString().startsWith("?!")) {
				String value = buffer.substring(0, 2);
				buffer.delete(0, 2);
				return value;
			}

			if (buffer.toString().startsWith("!") || buffer.toString().startsWith("?")) {
				String value = buffer.substring(0, 1);
				buffer.delete(0, 1);
				return value;
			}

			// A '$' followed by one or two digits is returned with them; a bare '$' yields "".
			if (buffer.toString().startsWith("$")) {
				if (buffer.toString().matches("\\$[0-9][0-9].*")) {
					String value = buffer.substring(0, 3);
					buffer.delete(0, 3);
					return value;
				}

				if (buffer.toString().matches("\\$[0-9].*")) {
					String value = buffer.substring(0, 2);
					buffer.delete(0, 2);
					return value;
				}
				return "";
			}

			// Note references of the form =n= with one to three digits, tried longest first.
			if (buffer.toString().startsWith("=")) {
				if (buffer.toString().matches("=[0-9][0-9][0-9]=.*")) {
					String value = buffer.substring(0, 5);
					buffer.delete(0, 5);
					return value;
				}

				if (buffer.toString().matches("=[0-9][0-9]=.*")) {
					String value = buffer.substring(0, 4);
					buffer.delete(0, 4);
					return value;
				}

				if (buffer.toString().matches("=[0-9]=.*")) {
					String value = buffer.substring(0, 3);
					buffer.delete(0, 3);
					return value;
				}
				return "";
			}

			// A card is a suit letter followed by a rank character, such as HQ.
			if (buffer.toString().matches("[SHDC][AKQJT98765432].*")) {
				String value = buffer.substring(0, 2);
				buffer.delete(0, 2);
				return value;
			}

			// A ';' comment takes the rest of the buffered text.
			if (buffer.toString().startsWith(";")) {
				String value = buffer.substring(0, buffer.length());
				buffer.delete(0, buffer.length());
				return value;
			}

			// Brace commentary is returned up to its '}' if that is already buffered. Otherwise
			// later lines are appended with CRLF until one contains '}'. A blank line or end of
			// stream stops this, is pushed back by reset, and the open text is returned as it
			// stands.
			if (buffer.toString().startsWith("{")) {
				if (buffer.indexOf("}") >= 0) {
					String value = buffer.substring(0, buffer.indexOf("}") + 1);
					buffer.delete(0, buffer.indexOf("}") + 1);
					return value;
				}

				while (true) {
					stream.mark(256);

					String line = stream.readLine();
					if (line == null) {
						stream.reset();
						break;
					}
					if (line.length() == 0) {
						stream.reset();
						break;
					}

					buffer.append("\r\n".concat(line));
					if (line.indexOf("}") >= 0) {
						String value = buffer.substring(0, buffer.indexOf("}") + 1);
						buffer.delete(0, buffer.indexOf("}") + 1);
						return value;
					}
				}
				String value = buffer.toString();
				buffer.delete(0, buffer.length());
				return value;
			} else {
				// Any other character, such as a space, is dropped and the scan continues; an
				// emptied buffer pulls in the next line at the top of the loop.
				buffer.delete(0, 1);
			}
		}
	}

	/**
	 * Stores one tag value on the game. It returns true when the key is handled and the value
	 * accepted, which readGames uses to mark that a board exists. It returns false for other keys
	 * (Auction, Play and so on), for a Deal that fails parseHands, and for an empty or unparsable
	 * Result.
	 */
	public static boolean applyTag(PbnGame game, String key, String value) {
		if (key.equals("Event")) {
			game.event = value;
		} else if (key.equals("Site")) {
			game.site = value;
		} else if (key.equals("West")) {
			// An empty name keeps the previous entry, which toPbnText writes as Unknown while it
			// is null.
			if (value.length() > 0) {
				game.board.names[3] = value;
			}
		} else if (key.equals("North")) {
			if (value.length() > 0) {
				game.board.names[0] = value;
			}
		} else if (key.equals("East")) {
			if (value.length() > 0) {
				game.board.names[1] = value;
			}
		} else if (key.equals("South")) {
			if (value.length() > 0) {
				game.board.names[2] = value;
			}
		} else if (key.equals("Dealer")) {
			// An unrecognised dealer letter leaves the dealer unchanged but still counts as
			// applied.
			if (value.equals("N")) {
				game.board.deal.deal.dealer = (byte) 0;
			} else if (value.equals("E")) {
				game.board.deal.deal.dealer = (byte) 1;
			} else if (value.equals("S")) {
				game.board.deal.deal.dealer = (byte) 2;
			} else if (value.equals("W")) {
				game.board.deal.deal.dealer = (byte) 3;
			}
		} else if (key.equals("Vulnerable")) {
			// None, Love and - are accepted for 0, and All and Both for 3.
			if (value.equals("None") || value.equals("Love") || value.equals("-")) {
				game.board.deal.deal.vulnerability = 0;
			} else if (value.equals("NS")) {
				game.board.deal.deal.vulnerability = 1;
			} else if (value.equals("EW")) {
				game.board.deal.deal.vulnerability = 2;
			} else if (value.equals("All") || value.equals("Both")) {
				game.board.deal.deal.vulnerability = 3;
			}
		} else if (key.equals("Deal")) {
			if (game.board.deal.deal == null || !game.board.deal.deal.parseHands(value)) {
				return false;
			}
		} else if (key.equals("Declarer")) {
			// The letters are tested in the order W, N, E, S, so the first of those found in the
			// value decides the declarer.
			if (value.contains("W")) {
				game.board.deal.setDeclarer((byte) 3);
			} else if (value.contains("N")) {
				game.board.deal.setDeclarer((byte) 0);
			} else if (value.contains("E")) {
				game.board.deal.setDeclarer((byte) 1);
			} else if (value.contains("S")) {
				game.board.deal.setDeclarer((byte) 2);
			}
		} else if (key.equals("Contract")) {
			// "?" or empty leaves the contract untouched yet counts as applied.
			if (value.equals("?") || value.length() == 0) {
				return true;
			}

			if (value.equals("Pass")) {
				game.board.deal.contract = 99;
				return true;
			}

			// XX is checked first because "XX" also contains "X"; 97 and 98 are the same codes the
			// auction uses. Example: 4SX sets the modifier to 97 and the contract to
			// parseBid("4S").
			if (value.contains("XX")) {
				game.board.deal.contractModifier = 98;
			} else if (value.contains("X")) {
				game.board.deal.contractModifier = 97;
			}

			if (value.contains("NT")) {
				game.board.deal.contract = Deal2.parseBid(value.substring(0, 3));
			} else {
				game.board.deal.contract = Deal2.parseBid(value.substring(0, 2));
			}
		} else if (key.equals("Result")) {
			if (value.length() > 0) {
				if (value.charAt(0) == '^') {
					value = value.substring(1, value.length());
				}

				try {
					String[] tokens = value.split(" ");

					// A single number is taken as the trick count. "NS 9" applies only when
					// getDeclarer returns 0 or 2 (North or South). "NS 9 EW 4" picks the pair
					// whose side matches the declarer. A parse failure returns false.
					if (tokens.length == 1) {
						game.board.tricks = (byte) Integer.parseInt(tokens[0]);
						return true;
					} else if (tokens.length == 2) {
						if (tokens[0].equals("EW") && (game.board.getDeclarer() == 1 || game.board.getDeclarer() == 3)) {
							game.board.tricks = (byte) Integer.parseInt(tokens[1]);
							return true;
						}
						if (tokens[0].equals("NS") && (game.board.getDeclarer() == 0 || game.board.getDeclarer() == 2)) {
							game.board.tricks = (byte) Integer.parseInt(tokens[1]);
						}
						return true;
					} else if (tokens.length == 4) {
						if (tokens[0].equals("EW") && (game.board.getDeclarer() == 1 || game.board.getDeclarer() == 3)) {
							game.board.tricks = (byte) Integer.parseInt(tokens[1]);
							return true;
						}
						if (tokens[0].equals("NS") && (game.board.getDeclarer() == 0 || game.board.getDeclarer() == 2)) {
							game.board.tricks = (byte) Integer.parseInt(tokens[1]);
							return true;
						}
						if (tokens[2].equals("EW") && (game.board.getDeclarer() == 1 || game.board.getDeclarer() == 3)) {
							game.board.tricks = (byte) Integer.parseInt(tokens[3]);
							return true;
						}
						if (tokens[2].equals("NS") && (game.board.getDeclarer() == 0 || game.board.getDeclarer() == 2)) {
							game.board.tricks = (byte) Integer.parseInt(tokens[3]);
							return true;
						}
					}
					return true;
				} catch (Exception ex) {
					return false;
				}
			}
			return false;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns the games in input order, or null when none has any applied tag or an IOException
	 * occurs; the stream is closed only on a normal end.
	 */
	public static LinkedList readGames(BufferedReader stream) {
		StringBuilder buffer = new StringBuilder();
		LinkedList list = new LinkedList();

		PbnGame game = null;
		// Set once any tag is applied; a game with no applied tag is dropped at the blank line.
		boolean hasBoard = false;
		// 0 = tags, 1 = auction, 2 = play, 3 = optimum result table
		byte context = 0;

		// points is the seat that leads the first trick, and historyLength is the slot of the last
		// play entry, -1 before the first.
		byte points = -1;
		byte historyLength = -1;
		try {
			game = createGame();

			while (true) {
				String line = stream.readLine();
				if (line == null) {
					break;
				}
				buffer.append(line);

				// Lines starting with '%' are comments and are discarded whole.
				if (line.startsWith("%")) {
					buffer.delete(0, buffer.length());
				} else {
					// A line holding text is tokenized until the buffer empties. readToken may
					// also consume following lines, and a null or empty token discards the rest.
					if (line.length() != 0 && !line.matches("^[ \\t]+$")) {
						while (buffer.length() > 0) {
							String value = readToken(stream, buffer, context);
							if (value == null || value.length() == 0) {
								buffer.delete(0, buffer.length());
								break;
							}

							if (value.charAt(0) == '[') {
								if (context == 3) {
									context = 0;
								}

								// The key lies between '[' and the first space, and the value
								// between the first quote and the final quote-and-bracket; this
								// relies on readToken's normalized tag form.
								String key = value.substring(1, value.indexOf(" "));
								String input = value.substring(value.indexOf("\"") + 1, value.length() - 2);

								if (applyTag(game, key, input)) {
									hasBoard = true;
								} else if (key.equals("Auction")) {
									context = 1;
								} else {
									if (key.equals("Play")) {
										context = 2;
										historyLength = -1;

										// The Play tag names the seat that leads; any other value
										// falls back to the seat left of the declarer.
										if (input.equals("N")) {
											points = 0;
										} else if (input.equals("E")) {
											points = 1;
										} else if (input.equals("S")) {
											points = 2;
										} else if (input.equals("W")) {
											points = 3;
										} else {
											points = game.board.deal.leftOfDeclarer();
										}
									} else if (key.equals("OptimumResultTable")) {
										context = 3;
									}
								}
							} else if (context == 1) {
								// Auction codes are parseBid for bids, 97 for X, 98 for XX and 99
								// for Pass; AP adds passes until isBiddingEnded reports the
								// auction over.
								if (value.matches("[1-7].*")) {
									game.board.deal.addToHistory(Deal2.parseBid(value));
								} else if (value.equals("X")) {
									game.board.deal.addToHistory((byte) 97);
								} else if (value.equals("XX")) {
									game.board.deal.addToHistory((byte) 98);
								} else if (value.equals("Pass")) {
									game.board.deal.addToHistory((byte) 99);
								} else if (!value.equals("-") && !value.equals("+") && value.equals("AP")) {
									while (!game.board.deal.isBiddingEnded()) {
										game.board.deal.addToHistory((byte) 99);
									}
								}
							} else if (context == 2) {
								// Each entry fills the next slot: seat (historyLength % 4 +
								// points) % 4, trick historyLength / 4. With East leading (points
								// 1), the sixth entry (historyLength 5) goes to seat 2, South, in
								// trick 1. '+' and '-' take a slot without storing a card.
								if (value.matches("[SHDC][AKQJT98765432]")) {
									historyLength = (byte) (historyLength + 1);

									game.board.deal.playedCards[(historyLength % 4 + points) % 4][historyLength / 4] = Deck.parseCard(value);
									game.board.deal.playIndex++;
								} else if (value.equals("+") || value.equals("-")) {
									historyLength = (byte) (historyLength + 1);
								}
							} else if (context == 3) {
								value.split(" ");
							}
						}
					} else {
						// A blank or whitespace-only line closes the board: it is finished and
						// added if any tag applied, then replaced by a fresh game in context 0.
						if (hasBoard) {
							finishBoard(game);

							list.add(game);
						}
						game = createGame();

						hasBoard = false;
						context = 0;
					}
				}
			}
			stream.close();
		} catch (IOException exception) {
			return null;
		}

		// Covers a last board that has no blank line after it.
		if (hasBoard) {
			finishBoard(game);
			list.add(game);
		}

		if (list.size() > 0) {
			return list;
		}
		return null;
	}

	/**
	 * Returns null for null or empty input, and also when any exception escapes the parse.
	 */
	public static LinkedList parseString(String input) {
		try {
			if (input == null || input.length() == 0) {
				return null;
			}

			BufferedReader writer = new BufferedReader(new CharArrayReader(input.toCharArray()));
			return readGames(writer);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Derives trick winners, trick counts per side and claimed tricks from the recorded play, then
	 * sets the board's finished flag.
	 */
	public static void finishBoard(PbnGame game) {
		byte i;
		byte currTrick;
		Contestant b = game.board;
		Deal2 ai = b.deal;

		// -1 marks a trick with no winner; both count arrays are indexed by side, 0 for
		// North-South and 1 for East-West.
		ByteUtils.fillBytes((byte) -1, ai.trickWinners);

		byte[] tricks = ai.trickCounts;
		ByteUtils.fillBytes((byte) 0, tricks);

		byte[] claims = ai.claimCounts;
		ByteUtils.fillBytes((byte) 0, claims);

		// Skipped when getLevel returns 99 or -1, leaving all counts at zero.
		if (game.board.getLevel() != 99 && game.board.getLevel() != -1) {
			for (i = 0; i <= ai.playIndex / 4; i = (byte) (i + 1)) {
				// Only tricks before currentRound() are scored; a winner seat's % 2 picks its
				// side.
				if (ai.currentRound() > i) {
					currTrick = ai.trickWinnerSeat(i);
				} else {
					currTrick = -1;
				}

				if (currTrick != -1) {
					ai.trickWinners[i] = currTrick;
					tricks[currTrick % 2] = (byte) (tricks[currTrick % 2] + 1);
				}
			}

			// Tricks the result claims beyond those actually won are split as claims. Example:
			// declarer side won 7, defenders 3, result 9, giving claims 2 for the declarer side
			// and 13 - 7 - 3 - 2 = 1 for the defenders.
			if (tricks[b.getDeclarer() % 2] < b.tricks) {
				if (tricks[b.getDeclarer() % 2] + tricks[(b.getDeclarer() + 1) % 2] < 13) {
					if (b.tricks + tricks[(b.getDeclarer() + 1) % 2] <= 13) {
						claims[b.getDeclarer() % 2] = (byte) (b.tricks - tricks[b.getDeclarer() % 2]);
						claims[(b.getDeclarer() + 1) % 2] = (byte) (13 - tricks[b.getDeclarer() % 2] - tricks[(b.getDeclarer() + 1) % 2] - claims[b.getDeclarer() % 2]);
					}
				}
			}
		}

		// currTrick is reused here to count valid cards across all hands; only a full 52-card deal
		// triggers restoreHands and setPlay.
		currTrick = 0;

		for (i = 0; i < ai.deal.hands.length; i = (byte) (i + 1)) {
			for (byte card = 0; card < (ai.deal.hands[i]).length; card = (byte) (card + 1)) {
				if (Deck.isValidCard(ai.deal.hands[i][card])) {
					currTrick = (byte) (currTrick + 1);
				}
			}
		}

		if (currTrick == 52) {
			ai.restoreHands();
			ai.setPlay(ai.describePlayed());
		}
		b.finished = ai.isBoardFinished();
	}

	/**
	 * With appData false, a blank line is written first so that consecutive games are separated as
	 * readGames expects.
	 */
	public final String toPbnText(boolean appData) {
		StringBuilder buffer = new StringBuilder();

		if (!appData) {
			buffer.append("\r\n");
		}
		buffer.append("[Event \"" + (event == null ? "Unknown" : event) + "\"]\r\n");
		buffer.append("[Site \"" + (site == null ? "Unknown" : site) + "\"]\r\n");

		if (board != null) {
			// A createdAt of zero or less is written as the unknown date ????-??-??.
			buffer.append("[Date \"" + (board.createdAt <= 0 ? "????-??-??" : (new SimpleDateFormat("yyyy.MM.dd")).format(new Timestamp(board.createdAt))) + "\"]\r\n");

			if (board.getDeckNo() > 0) {
				buffer.append("[Board \"" + board.getDeckNo() + "\"]\r\n");
			}

			if (board.names != null) {
				buffer.append("[West \"" + (board.names[3] == null ? "Unknown" : board.names[3]) + "\"]\r\n");
				buffer.append("[North \"" + (board.names[0] == null ? "Unknown" : board.names[0]) + "\"]\r\n");
				buffer.append("[East \"" + (board.names[1] == null ? "Unknown" : board.names[1]) + "\"]\r\n");
				buffer.append("[South \"" + (board.names[2] == null ? "Unknown" : board.names[2]) + "\"]\r\n");
			}

			if (board.deal != null) {
				buffer.append("[Dealer \"" + (board.deal.dealerSeat() == -1 ? "N" : Deal2.DIRECTIONS[board.deal.dealerSeat()].substring(0, 1)) + "\"]\r\n");
			}
			// Codes outside 0..3 are written as None.
			buffer.append("[Vulnerable \"" + ((board.getVulnerability() >= 0 && board.deal.vulnerabilityCode() <= 3) ? vulnerabilityNames[board.deal.vulnerabilityCode()] : "None") + "\"]\r\n");

			// The hands are formatted starting from the dealer seat, or seat 0 when no dealer is
			// set; a missing deal gives the empty placeholder.
			buffer.append("[Deal \"" + ((this.board == null || this.board.deal == null || this.board.deal.deal == null) ? "N:- - - -"
					: Deal.formatHands(this.board.deal.deal.hands, (this.board.deal.dealerSeat() == -1 ? (byte) 0 : this.board.deal.dealerSeat()))) + "\"]\r\n");
		}
		buffer.append("[Scoring \"" + ("Unknown") + "\"]\r\n");

		if (board != null) {
			buffer.append("[Declarer \"" + (board.getDeclarer() == -1 ? "" : Deal2.DIRECTIONS[board.getDeclarer()].substring(0, 1)) + "\"]\r\n");

			if (board.getLevel() != -1) {
				if (board.getLevel() == 99) {
					buffer.append("[Contract \"Pass\"]\r\n");
				} else {
					// The contract is the level followed by the suit letter, plus X or XX when
					// getSuit returns 97 or 98.
					buffer.append("[Contract \"" + ((Byte.toString(Deal2.levelOf(board.getLevel())) + Deal2.SUIT_LETTERS[Deal2.strainOf(board.getLevel())])
							+ (board.getSuit() == 97 ? "X" : "") + (board.getSuit() == 98 ? "XX" : "")) + "\"]\r\n");
				}
			}

			if (board.getLevel() != -1 && board.getLevel() != 99) {
				buffer.append("[Result \"" + Integer.toString(board.getTricks()) + "\"]\r\n");
			} else {
				buffer.append("[Result \"\"]\r\n");
			}

			if (board.deal != null) {
				buffer.append("[Auction \"" + ((board.deal.dealerSeat() == -1) ? "N" : Deal2.DIRECTIONS[board.deal.dealerSeat()].substring(0, 1)) + "\"]\r\n");

				byte i = 0;
				// A bid code splits into level = code / 10 and denomination = code % 10, so 34
				// becomes 3NT. Each call is padded to five columns, with four calls per row.
				while (i <= board.deal.historyIndex) {
					String bid;
					byte card = board.deal.cardAt(i);

					if (card == 99) {
						bid = "Pass";
					} else if (card == 97) {
						bid = "X";
					} else if (card == 98) {
						bid = "XX";
					} else {
						int level = card / 10;
						int denomination = card % 10;

						bid = level + denominationNames[denomination];
					}
					buffer.append(String.format("%-5s", bid));

					if (i % 4 == 3) {
						buffer.append("\r\n");
					}
					i = (byte) (i + 1);
				}

				// Ends a partly filled last row of the auction.
				if (board.deal.historyIndex % 4 != 3 && board.deal.historyIndex >= 0) {
					buffer.append("\r\n");
				}
			}

			if (board.deal != null && board.deal.playIndex >= 0) {
				if (board.deal.leftOfDeclarer() >= 0) {
					buffer.append("[Play \"" + Deal2.DIRECTIONS[board.deal.leftOfDeclarer()].substring(0, 1) + "\"]\r\n");
					// Each row lists one trick in seat order from the leader, matching how
					// readGames places cards; a '*' line follows when fewer than 13 rows were
					// written.
					int size = board.deal.playIndex / 4 + 1;

					for (int idx = 0; idx <= board.deal.playIndex; idx += 4) {
						for (byte i = 0; i < 4; i = (byte) (i + 1)) {
							byte cardCode = board.deal.playedCardAt((byte) ((board.deal.leftOfDeclarer() + i) % 4), (byte) (idx / 4));
							buffer.append(String.format("%-3s", (Deck.cardName(cardCode) == null) ? "-" : Deck.cardName(cardCode)));
						}
						buffer.append("\r\n");
					}
					if (size < 13) {
						buffer.append("*\r\n");
					}
				}
			}
		}
		return buffer.toString();
	}
}
