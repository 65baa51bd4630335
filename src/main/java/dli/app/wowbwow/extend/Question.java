/*
 * Builds a vertical questionnaire form from a JSON object, with one block per entry of its
 * "questions" array, and submits the answers. init reads each question and adds a title row, an
 * optional description, checkbox, radio or text widgets, and finally a send button. The inner
 * listeners record each question's choices in ansMap, keyed by question_id, either as option
 * numbers or as one text entry. The send button calls checkRequire. If a required question is
 * unanswered, it rebuilds the form with those titles highlighted. Otherwise it opens a
 * confirmation dialog whose OK handler serializes ansMap and executes a QuestionnaireRequest
 * through op. The data, op, opened flag and assign uid are read by init and the send, so they must
 * be set before those run.
 */
package dli.app.wowbwow.extend;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dli.actor.questionnaire.QuestionnaireRequest;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.model.DrupalUserData;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question extends LinearLayout {
	private Context context;
	private IOperationData op;
	private JSONObject questionnaireData;

	/**
	 * Question ids in array order; a question's 1-based position here is the number shown in the
	 * warning messages.
	 */
	private ArrayList<String> questionIDList;
	/**
	 * Answers per question id, in question order: a null entry or an empty list means unanswered.
	 * It is created once and kept across rebuilds, so choices survive a failed check.
	 */
	private LinkedHashMap<String, ArrayList<String>> ansMap;
	/**
	 * List for the question being built. Each question's listeners keep their own reference to it,
	 * so it is replaced at the start of every loop pass.
	 */
	private ArrayList<String> ansList;
	/**
	 * Ids of the questions whose question_required is "1"; every init call rebuilds this list.
	 */
	private ArrayList<String> requireList;

	/**
	 * Guards the one-time creation of ansMap and questionIDList, so a rebuild after a failed check
	 * keeps them.
	 */
	private boolean isFirstSetView = true;
	/**
	 * Stays true until checkRequire finds a required question unanswered. While it is false, init
	 * neither resets answers nor re-adds ids, and it marks missing required titles in yellow.
	 */
	private boolean isCheckPass = true;
	/**
	 * Set when the first question already carries an "answer"; every input and the send button are
	 * then disabled.
	 */
	private boolean isAleardyDone = false;
	/**
	 * When false, inputs and the send button are disabled, just as for a questionnaire that is
	 * already answered.
	 */
	private boolean isOpened = false;
	/**
	 * Passed unchanged into the QuestionnaireRequest on submit.
	 */
	private int assign_uid;

	public Question(Context context) {
		super(context);
		this.context = context;
	}

	public Question(Context context, IOperationData op) {
		super(context);
		this.op = op;
		this.context = context;
	}

	public Question(Context context, AttributeSet attrs, IOperationData op) {
		super(context, attrs);
		this.op = op;
		this.context = context;
	}

	public Question(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Question(Context context, AttributeSet attrs, int defStyle,
			IOperationData op) {
		super(context, attrs, defStyle);
		this.op = op;
		this.context = context;
	}

	public void setJSONObject(JSONObject jsonObject) {
		questionnaireData = jsonObject;
	}

	public void setOP(IOperationData op) {
		this.op = op;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public void setAssignUid(int assign_uid) {
		this.assign_uid = assign_uid;
	}

	/**
	 * Appends the questionnaire views to this layout and requires questionnaireData to be set.
	 * Calling it again after removeAllViews redraws the form from the saved answers.
	 */
	public void init() {
		if (isFirstSetView) {
			ansMap = new LinkedHashMap<String, ArrayList<String>>();
			questionIDList = new ArrayList<String>();
			isFirstSetView = false;
		}
		requireList = new ArrayList<String>();

		try {
			// Any exception inside the loop is caught below, for example a missing "questions"
			// array or an empty one read at index 0. The views built so far stay, and the send
			// button is still added.
			JSONArray questions = questionnaireData.optJSONArray("questions");

			isAleardyDone = questions.getJSONObject(0).has("answer");

			setFocusable(true);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(50, 0, 50, 0);

			for (int i = 0; i < questions.length(); i++) {
				ansList = new ArrayList<String>();
				JSONObject questionData = questions.getJSONObject(i);
				String question_ID = questionData.optString("question_id");
				JSONObject options = questionData
						.optJSONObject("answer_options");
				String required = questionData.optString("question_required");
				String description = questionData.optString("description");
				String answerType = questionData.optString("answer_type_name");

				// getString throws when the key is absent, so answer stays null for questions
				// without a stored answer.
				String answer = null;
				try {
					answer = questionData.getString("answer");
				} catch (Exception ex) {

				}

				// Runs only on a fresh form. After a failed check, the stored answers and id order
				// must survive the rebuild, and adding the ids again would duplicate them.
				if (isCheckPass) {
					ansMap.put(question_ID, null);
					questionIDList.add(question_ID);
				}

				LinearLayout layout = new LinearLayout(getContext());
				layout.setOrientation(HORIZONTAL);

				if ("1".equals(required)) {
					requireList.add(question_ID);
					TextView require = new TextView(getContext());
					require.setText("*");
					require.setTextColor(Color.RED);
					require.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							CommonFunction.getXmlDef(context, R.dimen.question_required));
					layout.addView(require);
				}

				TextView question = new TextView(getContext());
				StringBuilder questionTitle = new StringBuilder();
				questionTitle.append("Q" + (i + 1) + ".");
				questionTitle.append(questionData.optString("title"));

				if ("checkboxes".equals(answerType))
					questionTitle.append(getResources().getString(
							R.string.questionnaire_MultipleChoice));
				else if ("radios".equals(answerType))
					questionTitle.append(getResources().getString(
							R.string.questionnaire_SingleChoice));

				question.setText(questionTitle);
				question.setTypeface(question.getTypeface(), Typeface.BOLD);
				question.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						CommonFunction.getXmlDef(context, R.dimen.question_title_text));
				// On a rebuild after a failed check, a required question is flagged when its list
				// prints as at most two characters. An empty list prints "[]" (2 characters),
				// while ["1"] prints "[1]" (3 characters).
				if (!isCheckPass) {
					if ("1".equals(required)) {
						if (ansMap.get(question_ID) == null
								|| ansMap.get(question_ID).toString().trim()
										.length() <= 2)
							question.setBackgroundColor(Color.YELLOW);
					}
				}
				layout.addView(question);

				addView(layout);

				// The description view is skipped only for the literal text "null".
				if (!description.equals("null")) {
					TextView descriptionTextView = new TextView(getContext());
					descriptionTextView.setPadding(30, 0, 30, 0);
					descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							CommonFunction.getXmlDef(context,R.dimen.question_des_text));
					descriptionTextView.setText(description);
					descriptionTextView.setTextColor(getResources().getColor(
							R.color.questionnaire_description));
					addView(descriptionTextView);
				}

				// ans starts with the answer recorded in this session and is replaced by the
				// stored answer when one exists.
				ArrayList<String> ans = ansMap.get(question_ID);
				if ("checkboxes".equals(answerType)) {
					// Options are read under the keys "1" to n. Each checkbox id is its option
					// number, which the listener stores as the answer value.
					for (int j = 1; j <= options.length(); j++) {
						CheckBox check = new CheckBox(getContext());
						check.setText(options.optString("" + j + ""));
						check.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								CommonFunction.getXmlDef(context,R.dimen.question_option_text));
						check.setId(j);

						if (answer != null) {
							String[] ansString = answer.split(",");
							ans = new ArrayList<String>(Arrays.asList(ansString));
						}

						// Sharing ans as ansList makes the listener edit the same list already
						// held in ansMap, so choices made before a rebuild are kept. The checks
						// are set before the listener is attached, so they trigger no callback.
						if (ans != null) {
							ansList = ans;
							for (int a = 0; a < ans.size(); a++) {
								if (ans.get(a).equals(Integer.toString(j)))
									check.setChecked(true);
							}
						}
						check.setOnCheckedChangeListener(new OnCheckChanged(
								question_ID, ansList));

						if (isAleardyDone || !isOpened)
							check.setEnabled(false);

						addView(check);
					}
				}

				if ("radios".equals(answerType)) {
					RadioGroup radioGroup = new RadioGroup(getContext());
					ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
					for (int j = 1; j <= options.length(); j++) {
						RadioButton radio = new RadioButton(getContext());
						radio.setText(options.optString("" + j + ""));
						radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								CommonFunction.getXmlDef(context,R.dimen.question_option_text));
						radio.setId(j);
						radioGroup.addView(radio);
						radioButtonList.add(radio);
					}

					// A comma list such as "2,4" checks the buttons whose 1-based positions match.
					// The group listener is attached afterwards, so these checks do not pass
					// through it.
					if (answer != null) {
						String[] ansString = answer.split(",");
						ans = new ArrayList<String>(Arrays.asList(ansString));
					}

					if (ans != null) {
						for (int a = 1; a <= radioButtonList.size(); a++) {
							for (int b = 0; b < ans.size(); b++) {
								if (ans.get(b).equals(Integer.toString(a)))
									radioButtonList.get(a - 1).setChecked(true);
							}
						}
					}

					if (isAleardyDone || !isOpened)
						for (int a = 1; a <= radioButtonList.size(); a++) {
							radioButtonList.get(a - 1).setEnabled(false);
						}

					radioGroup
							.setOnCheckedChangeListener(new OnRadioChanged(
									question_ID, ansList));

					addView(radioGroup);
				}

				// The text answer is kept whole as the single list entry. An empty stored answer
				// clears the hint instead of filling in the text.
				if ("textfield".equals(answerType)) {
					EditText typeText = new EditText(getContext());
					typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							CommonFunction.getXmlDef(context,R.dimen.question_option_text));
					typeText.setBackgroundResource(R.drawable.rounded_edittext);
					typeText.setHint(R.string.questionnaire_EditTextHint);

					if (answer != null) {
						ans = new ArrayList<String>();
						ans.add(answer);
					}

					if (ans != null) {
						if (ans.get(0).toString().length() > 0)
							typeText.setText(ans.get(0).toString());
						else
							typeText.setHint("");
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 20, 0, 20);
					typeText.setMinLines(2);
					typeText.setLayoutParams(params);

					typeText.addTextChangedListener(new TypeWatcher(
							question_ID, ansList));

					if (isAleardyDone || !isOpened)
						typeText.setEnabled(false);

					addView(typeText);
				}

				// A 1dp divider with 8dp margins goes between questions, but not after the last
				// one.
				if ((i + 1) < questions.length()) {
					View line = new View(getContext());
					int height = (int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									1,
									getResources()
											.getDisplayMetrics());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, height);
					int padding = (int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									8,
									getResources()
											.getDisplayMetrics());
					params.setMargins(0, padding, 0, padding);
					line.setBackgroundColor(getResources().getColor(
							R.color.questionnaire_description));
					line.setLayoutParams(params);
					addView(line);
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		// The send button is added even when building the questions failed; it is hidden for
		// answered or closed questionnaires.
		Button check = new Button(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.setMargins(0, 30, 0, 0);
		check.setLayoutParams(params);
		check.setText(R.string.questionnaire_SendAnsButton);
		check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CommonFunction.getXmlDef(context,R.dimen.question_option_text));

		check.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkRequire();
			}

		});

		if (isAleardyDone || !isOpened) {
			check.setEnabled(false);
			check.setVisibility(View.GONE);
		}

		addView(check);
	}

	/**
	 * Treats a null entry, or a list printing as at most two characters such as "[]", as
	 * unanswered. Unanswered required questions go into the toast text and force a rebuild.
	 * Otherwise a confirmation dialog opens, listing the numbers of any unanswered optional
	 * questions.
	 */
	public void checkRequire() {
		isCheckPass = true;
		boolean hasNotFill = false;

		StringBuilder noFill = new StringBuilder();
		StringBuilder notMustFill = new StringBuilder();
		noFill.append(getResources()
				.getString(R.string.questionnaire_NeedFill) + "\n");
		noFill.append(getResources().getString(R.string.questionnaire_NoFill));
		notMustFill.append("\n\n有" + getResources().getString(R.string.questionnaire_NoFill));

		for (int i = 0; i < requireList.size(); i++) {
			if (ansMap.get("" + requireList.get(i)) == null
					|| ansMap.get("" + requireList.get(i)).toString().trim()
							.length() <= 2) {
				isCheckPass = false;
				// The number shown is the question's 1-based position in questionIDList, which
				// matches its Q label.
				for (int k = 0; k < questionIDList.size(); k++) {
					if (questionIDList.get(k).equals(requireList.get(i))) {
						noFill.append((k + 1));
						noFill.append("、");
					}
				}
			}
		}

		for (int i = 0; i < questionIDList.size(); i++) {
			if (ansMap.get("" + questionIDList.get(i)) == null
					|| ansMap.get("" + questionIDList.get(i)).toString().trim()
							.length() <= 2) {
				hasNotFill = true;
				notMustFill.append(i + 1);
				notMustFill.append("、");
			}
		}
		
		// Drops the trailing "、" after the last listed number, so "1、3、" becomes "1、3".
		noFill.deleteCharAt(noFill.length() - 1);
		notMustFill.deleteCharAt(notMustFill.length() - 1);

		if (isCheckPass) {
			AlertDialog isSend = new AlertDialog.Builder(getContext()).create();

			isSend.setTitle(getResources()
					.getString(R.string.questionnaire_Hint));
			if (hasNotFill)
				isSend.setMessage(getResources().getString(
						R.string.questionnaire_isSend) + notMustFill);
			else
				isSend.setMessage(getResources().getString(
						R.string.questionnaire_isSend));

			isSend.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
					.getString(android.R.string.ok), dialogListener);
			isSend.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
					.getString(android.R.string.cancel), dialogListener);
			isSend.show();
		} else {
			ImageToast.makeNormal(getContext(), noFill);
			// The rebuild runs with isCheckPass false, which keeps ansMap and marks the missing
			// required titles in yellow.
			removeAllViews();
			init();
		}
	}

	/**
	 * On OK, joins each question's list with commas, so ["1","3"] becomes "1,3" and null becomes
	 * "". It then builds a JSON object in question order and sends it through op with the
	 * questionnaire id, the current user's uid and assign_uid.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			JSONObject mapJSONObject;
			int qid, uid;
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				LinkedHashMap<String, String> finalMap = new LinkedHashMap<String, String>();
				for (int i = 0; i < questionIDList.size(); i++) {
					ArrayList<String> test = ansMap
							.get(questionIDList.get(i));
					if (test != null) {
						String[] t = new String[test.size()];
						String[] t1 = test.toArray(t);
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < t1.length; j++) {
							sb.append(t1[j]);
							if (j != t1.length - 1)
								sb.append(",");
						}
						finalMap.put(questionIDList.get(i), sb.toString());
					} else
						finalMap.put(questionIDList.get(i), "");
				}

				mapJSONObject = new JSONObject(finalMap);
				// Integer.parseInt throws NumberFormatException when questionnaire_id is not a
				// plain integer; op must be set for this and the next line.
				qid = Integer.parseInt(questionnaireData.optString("questionnaire_id"));
				uid = DrupalUserData.getData(op).getUid();
				op.executeAction(new QuestionnaireRequest(qid, uid,
						mapJSONObject, assign_uid));

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Records the free text into the question's shared list after every edit.
	 */
	class TypeWatcher implements TextWatcher {
		private String question_ID;
		private ArrayList<String> ansList;
		private String ans;

		public TypeWatcher(String question_ID, ArrayList<String> ansList) {
			this.question_ID = question_ID;
			this.ansList = ansList;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			ansList.clear();
			ans = s.toString();
			// Whitespace-only text stores null, so checkRequire counts the question as unanswered;
			// otherwise the list holds exactly the current text.
			if (ans.trim().length() == 0) {
				ansMap.put(question_ID, null);
			} else {
				ansList.add(ans);
				ansMap.put(question_ID, ansList);
			}
		}
	}

	/**
	 * Keeps one entry per checked option number. Unchecking every box leaves an empty list, which
	 * checkRequire treats as unanswered.
	 */
	class OnCheckChanged implements CompoundButton.OnCheckedChangeListener {
		private String ans;
		private String question_ID;
		private ArrayList<String> ansList;

		public OnCheckChanged(String question_ID, ArrayList<String> ansList) {
			this.question_ID = question_ID;
			this.ansList = ansList;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int aid = buttonView.getId();
			ans = Integer.toString(aid);

			if (isChecked) {
				if (!ansList.contains(ans))
					ansList.add(ans);
			} else {
				if (ansList.contains(ans))
					ansList.remove(ans);
			}

			ansMap.put(question_ID, ansList);
		}
	}

	/**
	 * Stores the checked button's id as the only entry; init set each radio id to its option
	 * number.
	 */
	class OnRadioChanged implements RadioGroup.OnCheckedChangeListener {
		private String question_ID;
		private ArrayList<String> ansList;

		public OnRadioChanged(String question_ID, ArrayList<String> ansList) {
			this.question_ID = question_ID;
			this.ansList = ansList;
		}

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			ansList.clear();
			ansList.add(Integer.toString(group.getCheckedRadioButtonId()));
			ansMap.put(question_ID, ansList);
		}
	}
}
